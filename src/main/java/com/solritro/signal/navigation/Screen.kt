/*
 * Defines each navigation destination as a singleton subclass of one sealed class. Each subclass
 * bundles a route string, a Hebrew display title and a selected/unselected icon pair. Routes are
 * plain strings, and only ChatDetail has a path argument, which its createRoute helper fills in.
 */
package com.solritro.signal.navigation

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChatBubble
import androidx.compose.material.icons.filled.Error
import androidx.compose.material.icons.filled.Group
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material.icons.outlined.Group
import androidx.compose.material.icons.outlined.Shield
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * The two icon fields give each destination a filled and an outlined variant. Many destinations
 * reuse the chat bubble pair, and Guardian and Admin share the shield pair.
 */
sealed class Screen(
    val route: String,
    val title: String,
    val selectedIcon: ImageVector,
    val unselectedIcon: ImageVector,
) {
    data object Login : Screen("login", "התחברות", Icons.Filled.ChatBubble, Icons.Outlined.ChatBubbleOutline)
    data object SetupProfile : Screen("setup_profile", "הגדרת פרופיל", Icons.Filled.ChatBubble, Icons.Outlined.ChatBubbleOutline)
    data object ChatList : Screen("chat_list", "צ'אטים", Icons.Filled.ChatBubble, Icons.Outlined.ChatBubbleOutline)
    /**
     * The route keeps {friendId} as a placeholder in its template. This is the only destination
     * with an empty title.
     */
    data object ChatDetail : Screen("chat_detail/{friendId}", "", Icons.Filled.ChatBubble, Icons.Outlined.ChatBubbleOutline) {
        /**
         * Fills the template with the given id, so createRoute("42") gives "chat_detail/42". The
         * id is inserted as is, without encoding.
         */
        fun createRoute(friendId: String) = "chat_detail/$friendId"
    }
    data object Friends : Screen("friends", "חברים", Icons.Filled.Group, Icons.Outlined.Group)
    data object Emergency : Screen("emergency", "חירום", Icons.Filled.Error, Icons.Outlined.ErrorOutline)
    data object Guardian : Screen("guardian", "שומר", Icons.Filled.Shield, Icons.Outlined.Shield)
    data object Settings : Screen("settings", "הגדרות", Icons.Filled.ChatBubble, Icons.Outlined.ChatBubbleOutline)
    data object Permissions : Screen("permissions", "הרשאות", Icons.Filled.ChatBubble, Icons.Outlined.ChatBubbleOutline)
    data object Admin : Screen("admin", "ניהול", Icons.Filled.Shield, Icons.Outlined.Shield)
    data object EditProfile : Screen("edit_profile", "עריכת פרופיל", Icons.Filled.ChatBubble, Icons.Outlined.ChatBubbleOutline)
    data object About : Screen("about", "אודות", Icons.Filled.ChatBubble, Icons.Outlined.ChatBubbleOutline)
}
