/*
 * Builds the app's navigation graph with one destination per Screen route. Login, profile setup
 * and permissions are chained through nextAfterOnboarding, and the other screens share the
 * openChat and back callbacks. The caller picks startDestination and supplies onLogout, which goes
 * straight to the chat list and settings screens.
 */
package com.solritro.signal.navigation

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import com.solritro.signal.ui.screens.admin.AdminScreen
import com.solritro.signal.ui.screens.auth.LoginScreen
import com.solritro.signal.ui.screens.auth.PermissionsScreen
import com.solritro.signal.ui.screens.auth.SetupProfileScreen
import com.solritro.signal.ui.screens.chat.ChatDetailScreen
import com.solritro.signal.ui.screens.chat.ChatListScreen
import com.solritro.signal.ui.screens.emergency.EmergencyScreen
import com.solritro.signal.ui.screens.friends.FriendsScreen
import com.solritro.signal.ui.screens.guardian.GuardianScreen
import com.solritro.signal.ui.screens.profile.EditProfileScreen
import com.solritro.signal.ui.screens.settings.AboutScreen
import com.solritro.signal.ui.screens.settings.SettingsScreen

@Composable
fun ItutNavHost(
    navController: NavHostController,
    startDestination: String,
    modifier: Modifier = Modifier,
    onLogout: () -> Unit,
) {
    val context = LocalContext.current
    // After each onboarding step, the first step still missing comes next (same order as ItutApp).
    // A sign-in that ItutApp has already seen restarted the graph there, so there is nothing to leave.
    fun nextAfterOnboarding(from: String) {
        // This also stops a repeated callback from one screen from navigating twice, since after
        // the first call the current route has changed.
        if (navController.currentDestination?.route != from) return
        // The flags are read fresh on every step rather than once per composition, so a flag set
        // just before the callback already counts.
        val prefs = context.getSharedPreferences("itut_prefs", Context.MODE_PRIVATE)
        // Example: profile set up but permissions not completed gives Permissions; both done gives
        // ChatList.
        val next = when {
            !prefs.getBoolean("profile_setup_done", false) -> Screen.SetupProfile.route
            !prefs.getBoolean("permissions_completed", false) -> Screen.Permissions.route
            else -> Screen.ChatList.route
        }
        // Popping the finished step inclusively means Back from the next screen does not return to
        // login or setup.
        navController.navigate(next) { popUpTo(from) { inclusive = true } }
    }
    val openChat: (String) -> Unit = { navController.navigate(Screen.ChatDetail.createRoute(it)) }
    val back: () -> Unit = { navController.popBackStack() }

    NavHost(navController = navController, startDestination = startDestination, modifier = modifier) {
        composable(Screen.Login.route) { LoginScreen(onLoginSuccess = { nextAfterOnboarding(Screen.Login.route) }) }
        composable(Screen.SetupProfile.route) { SetupProfileScreen(onComplete = { nextAfterOnboarding(Screen.SetupProfile.route) }) }
        composable(Screen.Permissions.route) { PermissionsScreen(onComplete = { nextAfterOnboarding(Screen.Permissions.route) }) }
        composable(Screen.ChatList.route) {
            // onNavigate takes a raw route string, so it must match one of the routes declared in
            // this graph.
            ChatListScreen(onChatClick = openChat, onNavigate = { navController.navigate(it) }, onLogout = onLogout)
        }
        // A missing friendId argument becomes an empty chat id rather than a crash.
        composable(
            Screen.ChatDetail.route,
            arguments = listOf(navArgument("friendId") { type = NavType.StringType })
        ) { entry ->
            ChatDetailScreen(chatId = entry.arguments?.getString("friendId") ?: "", onBack = back)
        }
        composable(Screen.Friends.route) { FriendsScreen(onOpenChat = openChat) }
        composable(Screen.Emergency.route) { EmergencyScreen() }
        composable(Screen.Guardian.route) { GuardianScreen() }
        composable(Screen.Settings.route) { SettingsScreen(onBack = back, onLogout = onLogout) }
        composable(Screen.EditProfile.route) { EditProfileScreen(onBack = back) }
        composable(Screen.Admin.route) { AdminScreen(onBack = back) }
        composable(Screen.About.route) { AboutScreen(onBack = back) }
    }
}
