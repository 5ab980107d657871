/*
 * Hosts the app's single activity and its Compose root. The activity turns incoming intents (a
 * tapped chat notification, or a shared text or image) into values on three process-wide state
 * flows, and ItutApp collects those flows along with the login state and the update manager's
 * state. ItutApp shows a blank screen until the login state is known. It then picks a start route
 * from the login state and two stored flags, and builds a scaffold with an animated bottom bar
 * around the nav host. A pending chat request navigates once the user is signed in and the graph
 * exists, and a pending share opens a picker that clears the flows and routes the content into the
 * chosen chat. Update state drives one of three dialogs drawn over everything else.
 */
package com.solritro.signal

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ElevatedButton
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import com.solritro.signal.data.repository.UpdateInfo
import com.solritro.signal.data.repository.UpdateManager
import com.solritro.signal.data.repository.UpdateState
import com.solritro.signal.navigation.ItutNavHost
import com.solritro.signal.navigation.Screen
import com.solritro.signal.navigation.bottomNavItems
import com.solritro.signal.ui.screens.auth.AuthViewModel
import com.solritro.signal.ui.screens.chat.ChatListViewModel
import com.solritro.signal.ui.theme.BottomNavShape
import com.solritro.signal.ui.theme.ItutTheme
import com.solritro.signal.ui.theme.GlassWhite
import com.solritro.signal.ui.theme.SurfaceContainerLow

@AndroidEntryPoint
class MainActivity : Hilt_MainActivity() {

    @Inject
    lateinit var updateManager: UpdateManager

    companion object {
        /**
         * These flows live in the companion, so they outlive any one activity instance. Null means
         * nothing is pending. A second intent overwrites a value that has not been consumed yet;
         * requests are not queued.
         */
        val pendingChatNavigation = MutableStateFlow<String?>(null)
        val pendingShareText = MutableStateFlow<String?>(null)
        val pendingShareImageUri = MutableStateFlow<Uri?>(null)
    }

    /**
     * Hilt fills updateManager during super.onCreate, so it must run before setContent reads the
     * field.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Covers the intent that launched the activity; onNewIntent covers intents delivered to an
        // instance that is already running.
        handleIntent(intent)
        setContent { ItutTheme { ItutApp(updateManager = updateManager) } }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleIntent(intent)
    }

    // A tapped chat notification carries conversation_id; a share carries text or an image.
    private fun handleIntent(intent: Intent?) {
        intent ?: return
        // This is read whatever the action is, so one intent can set both a chat request and a
        // share.
        intent.getStringExtra("conversation_id")?.let { pendingChatNavigation.value = it }
        if (intent.action == Intent.ACTION_SEND) {
            // Only the exact type text/plain is taken, and a text share without EXTRA_TEXT sets
            // nothing.
            if (intent.type == "text/plain") {
                intent.getStringExtra(Intent.EXTRA_TEXT)?.let { pendingShareText.value = it }
            } else if (intent.type?.startsWith("image/") == true) {
                // Accepts any image subtype; the untyped getParcelableExtra overload is
                // deprecated, hence the suppression.
                @Suppress("DEPRECATION")
                (intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))?.let { pendingShareImageUri.value = it }
            }
        }
    }
}

@Composable
fun ItutApp(
    authViewModel: AuthViewModel = hiltViewModel(),
    updateManager: UpdateManager
) {
    val navController = rememberNavController()
    val navBackStackEntry by navController.currentBackStackEntryAsState()
    // Stays null until the nav host has set its graph, which the chat-navigation effect relies on.
    val currentRoute   = navBackStackEntry?.destination?.route
    val isLoggedIn    by authViewModel.isLoggedIn().collectAsState()
    val updateState   by updateManager.state.collectAsState()
    val context        = LocalContext.current

    // ── Splash / loading ─────────────────────────────────────────────────────
    if (isLoggedIn == null) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(MaterialTheme.colorScheme.background),
            contentAlignment = Alignment.Center
        ) {}
        return
    }

    val loggedIn         = isLoggedIn == true
    // remember without keys reads these flags once while ItutApp stays in composition. Flags
    // written later in the same session do not change startDestination until ItutApp is composed
    // afresh.
    val prefs            = remember { context.getSharedPreferences("itut_prefs", Context.MODE_PRIVATE) }
    val profileSetupDone = remember { prefs.getBoolean("profile_setup_done", false) }
    val permissionsDone  = remember { prefs.getBoolean("permissions_completed", false) }
    // The bar shows only when the route string exactly equals a bottom-nav route; any other route,
    // or null before the graph is set, hides it.
    val showBottomBar    = currentRoute in bottomNavItems.map { it.route }

    // The first unmet step wins. For example, a user who is logged in and has finished profile
    // setup but not permissions starts on Permissions.
    val startDestination = when {
        !loggedIn         -> Screen.Login.route
        !profileSetupDone -> Screen.SetupProfile.route
        !permissionsDone  -> Screen.Permissions.route
        else              -> Screen.ChatList.route
    }

    // ── Check for updates on first frame after auth resolved ─────────────────
    LaunchedEffect(loggedIn) {
        // Keyed on loggedIn, so this runs on the first resolved composition and again when a login
        // flips it from false to true.
        if (loggedIn) {
            updateManager.checkForUpdate()
            authViewModel.ensureFcmRegistered()
        }
    }

    // ── Handle pending chat navigation → navigate to chat ────────────────────
    val pendingChatNav by MainActivity.pendingChatNavigation.collectAsState()
    // This is keyed on loggedIn and on the nav host's graph being set as well, so a chat request
    // that arrives before sign-in or before the first layout is held and acted on once both hold.
    LaunchedEffect(pendingChatNav, loggedIn, navBackStackEntry == null) {
        val convId = pendingChatNav
        if (convId != null && loggedIn && navBackStackEntry != null) {
            navController.navigate(Screen.ChatDetail.createRoute(convId)) { launchSingleTop = true }
            // Clearing the flow restarts the effect with null, which does nothing. launchSingleTop
            // avoids stacking a second copy when that chat is already on top.
            MainActivity.pendingChatNavigation.value = null
        }
    }

    // ── Handle pending share → show share dialog ─────────────────────────────
    val pendingShare by MainActivity.pendingShareText.collectAsState()
    val pendingShareImg by MainActivity.pendingShareImageUri.collectAsState()
    // The picker stays up while either flow holds a value; its onDismiss clears both.
    if (pendingShare != null || pendingShareImg != null) {
        SharePickerDialog(
            shareText = pendingShare,
            shareImageUri = pendingShareImg,
            onDismiss = { MainActivity.pendingShareText.value = null; MainActivity.pendingShareImageUri.value = null },
            onConversationSelected = { conversationId ->
                val text = pendingShare
                val imgUri = pendingShareImg
                MainActivity.pendingShareText.value = null
                MainActivity.pendingShareImageUri.value = null
                navController.navigate(Screen.ChatDetail.createRoute(conversationId)) { launchSingleTop = true }
                if (text != null) ShareData.pendingText = text
                else if (imgUri != null) ShareData.pendingImageUri = imgUri
            }
        )
    }

    Scaffold(
        modifier       = Modifier.fillMaxSize(),
        containerColor = MaterialTheme.colorScheme.background,
        bottomBar = {
            AnimatedVisibility(
                visible = showBottomBar,
                enter   = slideInVertically(initialOffsetY = { it }),
                exit    = slideOutVertically(targetOffsetY = { it })
            ) {
                ItutBottomBar(
                    currentRoute  = currentRoute,
                    onItemClick   = { screen ->
                        navController.navigate(screen.route) {
                            // Together with restoreState, tab switches keep at most the chat list
                            // beneath the chosen tab, and each tab's own back stack is saved and
                            // restored across switches.
                            popUpTo(Screen.ChatList.route) { saveState = true }
                            launchSingleTop = true
                            restoreState    = true
                        }
                    }
                )
            }
        }
    ) { innerPadding ->
        ItutNavHost(
            navController           = navController,
            startDestination        = startDestination,
            modifier                = Modifier.padding(innerPadding),
            onLogout = {
                authViewModel.logout()
                navController.navigate(Screen.Login.route) {
                    // Popping to graph id 0 inclusively empties the whole back stack, so Back from
                    // Login cannot return to signed-in screens.
                    popUpTo(0) { inclusive = true }
                }
            }
        )
    }

    // ── Update dialogs ───────────────────────────────────────────────────────
    when (val state = updateState) {
        is UpdateState.Available -> {
            // For a forced update, dismissal is ignored, so Back or an outside tap leaves the
            // dialog up and the only way out is to start the download.
            UpdateAvailableDialog(
                info      = state.info,
                onUpdate  = { updateManager.startDownload(state.info) },
                onDismiss = { if (!state.info.forceUpdate) updateManager.dismiss() }
            )
        }
        is UpdateState.Downloading -> {
            // This dialog has no buttons and an empty dismiss handler. It closes only when the
            // update manager moves to another state.
            UpdateDownloadingDialog(progress = state.progress)
        }
        is UpdateState.Error -> {
            // Both the dismiss request and the button call dismiss on the update manager. The
            // dialog shows the message carried by the Error state.
            AlertDialog(
                onDismissRequest = { updateManager.dismiss() },
                title   = { androidx.compose.material3.Text("שגיאה") },
                text    = { androidx.compose.material3.Text(state.message) },
                confirmButton = {
                    androidx.compose.material3.TextButton(onClick = { updateManager.dismiss() }) {
                        androidx.compose.material3.Text("סגור")
                    }
                }
            )
        }
        else -> Unit
    }
}

// ═════════════════════════════════════════════════════════════════════════════
// BOTTOM NAV BAR
// ═════════════════════════════════════════════════════════════════════════════

@Composable
fun ItutBottomBar(currentRoute: String?, onItemClick: (Screen) -> Unit) {
    // Clipping comes before navigationBarsPadding, so the system-bar inset falls inside the
    // clipped shape.
    NavigationBar(
        modifier = Modifier
            .clip(BottomNavShape)
            .navigationBarsPadding(),
        containerColor = GlassWhite,
        tonalElevation = 0.dp
    ) {
        bottomNavItems.forEach { screen ->
            val selected = currentRoute == screen.route
            NavigationBarItem(
                selected = selected,
                onClick  = { onItemClick(screen) },
                icon  = {
                    Icon(
                        imageVector        = if (selected) screen.selectedIcon else screen.unselectedIcon,
                        contentDescription = screen.route,
                        tint               = if (selected) MaterialTheme.colorScheme.primary
                        else Color(0xFF94A3B8),
                        modifier           = Modifier.size(24.dp)
                    )
                },
                label = {
                    Text(
                        text  = screen.title,
                        style = MaterialTheme.typography.bodySmall
                    )
                },
                colors = NavigationBarItemDefaults.colors(
                    selectedIconColor       = MaterialTheme.colorScheme.primary,
                    selectedTextColor       = MaterialTheme.colorScheme.primary,
                    indicatorColor          = SurfaceContainerLow,
                    unselectedIconColor     = Color(0xFF94A3B8),
                    unselectedTextColor     = Color(0xFF94A3B8)
                )
            )
        }
    }
}

// ═════════════════════════════════════════════════════════════════════════════
// UPDATE DIALOGS
// ═════════════════════════════════════════════════════════════════════════════

@Composable
private fun UpdateAvailableDialog(
    info: com.solritro.signal.data.repository.UpdateInfo,
    onUpdate: () -> Unit,
    onDismiss: () -> Unit
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            Text("עדכון חדש זמין")
        },
        text = {
            Column {
                Text("גרסה ${info.versionName}", color = MaterialTheme.colorScheme.primary,
                    fontWeight = FontWeight.SemiBold)
                // The notes block and its spacer are left out when the notes are empty or only
                // whitespace.
                if (info.releaseNotes.isNotBlank()) {
                    Spacer(Modifier.height(8.dp))
                    Text(info.releaseNotes, color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 14.sp)
                }
                // A size of zero or less hides the line. For example, 5,242,880 bytes gives
                // 5242880 / 1024 / 1024 = 5.0, shown as "5.0 MB". String.format uses the default
                // locale, so the decimal separator may be a comma.
                if (info.fileSize > 0) {
                    Spacer(Modifier.height(4.dp))
                    val sizeMb = String.format("%.1f", info.fileSize / 1024.0 / 1024.0)
                    Text("גודל: $sizeMb MB", color = MaterialTheme.colorScheme.outline, fontSize = 13.sp)
                }
            }
        },
        confirmButton = {
            ElevatedButton(
                onClick = onUpdate,
                colors = ButtonDefaults.elevatedButtonColors(
                    containerColor = MaterialTheme.colorScheme.primary,
                    contentColor = MaterialTheme.colorScheme.onPrimary
                )
            ) {
                Icon(Icons.Default.Download, null, modifier = Modifier.size(18.dp))
                Spacer(Modifier.width(6.dp))
                Text("עדכן עכשיו")
            }
        },
        dismissButton = {
            if (!info.forceUpdate) {
                TextButton(onClick = onDismiss) {
                    Text("אחר כך")
                }
            }
        },
        shape = RoundedCornerShape(24.dp)
    )
}

@Composable
private fun UpdateDownloadingDialog(progress: Int) {
    AlertDialog(
        onDismissRequest = {},
        title = { Text("מוריד עדכון...") },
        text = {
            Text("$progress%")
        },
        confirmButton = {},
        shape = RoundedCornerShape(24.dp)
    )
}

// ═════════════════════════════════════════════════════════════════════════════
// SHARE PICKER — choose which chat to share text/image into
// ═════════════════════════════════════════════════════════════════════════════

@Composable
fun SharePickerDialog(
    shareText: String?,
    shareImageUri: Uri?,
    onDismiss: () -> Unit,
    onConversationSelected: (String) -> Unit
) {
    // Composed from ItutApp, outside the nav host, so this view model belongs to the activity and
    // not to any nav entry.
    val vm: ChatListViewModel = hiltViewModel()
    val uiState by vm.uiState.collectAsState()

    // The query resets each time the picker leaves composition and opens again.
    var searchQuery by remember { mutableStateOf("") }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            Column {
                Text(
                    text = if (shareText != null) "שתף קישור" else "שתף תמונה",
                    modifier = Modifier.fillMaxWidth(),
                    textAlign = androidx.compose.ui.text.style.TextAlign.Center,
                    fontWeight = androidx.compose.ui.text.font.FontWeight.Bold
                )
                // Image shares show no preview line. For a 100-character text, the first 80
                // characters are shown followed by "...", and no more than two lines are drawn.
                if (shareText != null) {
                    androidx.compose.material3.Text(
                        text = shareText.take(80) + (if (shareText.length > 80) "..." else ""),
                        modifier = Modifier.padding(top = 4.dp),
                        fontSize = 12.sp,
                        color = MaterialTheme.colorScheme.outline,
                        maxLines = 2
                    )
                }
                Spacer(Modifier.height(8.dp))
                androidx.compose.material3.OutlinedTextField(
                    value = searchQuery,
                    onValueChange = { searchQuery = it },
                    placeholder = { androidx.compose.material3.Text("חפש שיחה...") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(12.dp)
                )
            }
        },
        text = {
            val filtered = uiState.conversations.filter { conv ->
                searchQuery.isBlank() || (conv.groupName ?: conv.lastMessage?.senderName ?: "")
                    .contains(searchQuery, ignoreCase = true)
            }
            LazyColumn(modifier = Modifier.heightIn(max = 350.dp)) {
                items(filtered.size) { i ->
                    val conv = filtered[i]
                    // Display falls back through group name, last sender, other participant id,
                    // then the literal "Private". The preview is the first 40 characters of the
                    // last message, or empty.
                    val displayName = conv.groupName ?: conv.lastMessage?.senderName ?: conv.otherParticipantId ?: "Private"
                    val preview = conv.lastMessage?.content?.take(40) ?: ""
                    ListItem(
                        headlineContent = { androidx.compose.material3.Text(displayName, fontWeight = androidx.compose.ui.text.font.FontWeight.SemiBold) },
                        supportingContent = { androidx.compose.material3.Text(preview, fontSize = 12.sp, maxLines = 1) },
                        modifier = Modifier.clickable { onConversationSelected(conv.id) }
                    )
                }
            }
        },
        confirmButton = {
            androidx.compose.material3.TextButton(onClick = onDismiss) {
                androidx.compose.material3.Text("ביטול")
            }
        },
        shape = RoundedCornerShape(20.dp)
    )
}
