/*
 * Shows the chat list screen: a top bar with the signed-in user's avatar and name, a side drawer
 * of account actions, and the conversations, with pending requests listed above accepted chats.
 * All data comes from the uiState flow of ChatListViewModel, which the screen collects. User
 * actions go back through view-model calls: loadConversations, searchUsers, startConversation,
 * createGroup and deleteConversation. Which dialog is open (new chat, create group or delete
 * confirmation) lives in local remembered flags that the callbacks set and clear. The screen is
 * left only through the three callbacks the caller passes in.
 */
package com.solritro.signal.ui.screens.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.AdminPanelSettings
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Group
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import coil.compose.AsyncImage
import com.solritro.signal.data.model.ChatConversation
import com.solritro.signal.data.model.Friend
import com.solritro.signal.data.model.MessageType
import com.solritro.signal.data.model.SearchedUser
import com.solritro.signal.navigation.Screen
import com.solritro.signal.ui.components.CreateGroupButtonContent
import com.solritro.signal.ui.components.CreateGroupItem
import com.solritro.signal.ui.components.FriendPickerItemContentType
import com.solritro.signal.ui.components.FriendPickerItemKey
import com.solritro.signal.ui.components.FriendPickerNullContentType
import com.solritro.signal.ui.components.FriendPickerSelectAction
import com.solritro.signal.ui.components.FriendSelectClickAction
import com.solritro.signal.ui.components.FriendSelectToggleAction
import com.solritro.signal.ui.components.ItemContentTypeAt
import com.solritro.signal.ui.components.ItemKeyAt
import com.solritro.signal.ui.components.NullContentType
import com.solritro.signal.ui.components.SearchClearButton
import com.solritro.signal.ui.components.debounceSearchQuery
import com.solritro.signal.ui.theme.Background
import com.solritro.signal.ui.theme.Error
import com.solritro.signal.ui.theme.OnPrimary
import com.solritro.signal.ui.theme.OnSurface
import com.solritro.signal.ui.theme.OnSurfaceVariant
import com.solritro.signal.ui.theme.Outline
import com.solritro.signal.ui.theme.OutlineVariant
import com.solritro.signal.ui.theme.Primary
import com.solritro.signal.ui.theme.PrimaryFixed
import com.solritro.signal.ui.theme.Secondary
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * The opt-in is needed for the experimental Material 3 top bar APIs used here. onChatClick
 * receives a conversation id, onNavigate a route taken from Screen, and onLogout is called after
 * the drawer's logout block is launched.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChatListScreen(
    onChatClick: (String) -> Unit,
    onNavigate: (String) -> Unit,
    onLogout: () -> Unit
) {
    // hiltViewModel resolves the view model from the nearest ViewModelStoreOwner, so
    // recompositions reuse the same instance and its state.
    val viewModel: ChatListViewModel = hiltViewModel()
    // Each new uiState value recomposes the screen; every branch, dialog and drawer below reads
    // from this single snapshot.
    val uiState by viewModel.uiState.collectAsState()
    // The drawer starts closed and is opened only by the menu button in the top bar.
    val drawerState = rememberDrawerState(DrawerValue.Closed)
    // The scope is bound to this composition, so blocks launched on it are cancelled when the
    // screen leaves composition.
    val scope = rememberCoroutineScope()

    // showNewChat and showCreateGroup are separate flags; the create-group row clears the first
    // before setting the second, so that path never shows both dialogs at once.
    var showNewChat by remember { mutableStateOf(false) }
    var showCreateGroup by remember { mutableStateOf(false) }
    // Set once a chat is asked for in the new chat dialog, so only then its refusal is shown there.
    var startRequested by remember { mutableStateOf(false) }
    // Non-null while the delete confirmation is open; holds the conversation that was
    // long-pressed.
    var conversationToDelete by remember { mutableStateOf<ChatConversation?>(null) }

    // Coming back to the list (e.g. from editing the profile) fetches the profile again.
    LaunchedEffect(Unit) { viewModel.loadProfile() }

    // The drawer wraps the whole Scaffold, so when open it covers the top bar as well as the list.
    ModalNavigationDrawer(
        drawerState = drawerState,
        drawerContent = {
            ModalDrawerSheet {
                // Every callback launches its block on the composition scope and then calls the
                // navigation callback right away. launch returns at once, so navigation does not
                // wait for the launched block. The profile row and the edit-profile item both lead
                // to the EditProfile route.
                ChatListDrawerContent(
                    isAdmin = uiState.isAdmin,
                    displayName = uiState.displayName,
                    avatarUrl = uiState.avatarUrl,
                    onProfileClick = {
                        scope.launch(block = CloseDrawerOnProfileClick(drawerState))
                        onNavigate(Screen.EditProfile.route)
                    },
                    onEditProfile = {
                        scope.launch(block = CloseDrawerOnEditProfile(drawerState))
                        onNavigate(Screen.EditProfile.route)
                    },
                    onSettings = {
                        scope.launch(block = CloseDrawerOnSettings(drawerState))
                        onNavigate(Screen.Settings.route)
                    },
                    onAdmin = {
                        scope.launch(block = CloseDrawerOnAdmin(drawerState))
                        onNavigate(Screen.Admin.route)
                    },
                    onAbout = {
                        scope.launch(block = CloseDrawerOnAbout(drawerState))
                        onNavigate(Screen.About.route)
                    },
                    onLogout = {
                        scope.launch(block = CloseDrawerOnLogout(drawerState))
                        onLogout()
                    },
                    onClose = {
                        scope.launch(block = CloseDrawerOnClose(drawerState))
                    }
                )
            }
        }
    ) {
        Scaffold(
            containerColor = Background,
            topBar = {
                TopAppBar(
                    title = {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // Uses the same image, initial or icon fallback as the conversation
                            // rows, at 36 dp.
                            ChatAvatar(uiState.avatarUrl, uiState.displayName, 36.dp)
                            Spacer(Modifier.width(10.dp))
                            Column {
                                // An empty or whitespace-only display name falls back to the
                                // screen's own title, so the bar is never left blank.
                                Text(
                                    text = uiState.displayName.ifBlank { Screen.ChatList.title },
                                    fontWeight = FontWeight.Bold,
                                    fontSize = 18.sp,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis
                                )
                                // The role label appears under the name only when the state marks
                                // the user as admin.
                                if (uiState.isAdmin) {
                                    Text("מנהל", fontSize = 12.sp, color = Secondary)
                                }
                            }
                        }
                    },
                    navigationIcon = {
                        IconButton(onClick = { scope.launch(block = OpenDrawer(drawerState)) }) {
                            // The icon sits in the navigation slot, and its button launches the
                            // drawer-opening block on the same scope as the drawer actions.
                            Icon(Icons.Filled.Menu, contentDescription = "תפריט")
                        }
                    },
                    colors = TopAppBarDefaults.topAppBarColors(containerColor = Background)
                )
            },
            floatingActionButton = {
                FloatingActionButton(
                    onClick = { startRequested = false; showNewChat = true },
                    containerColor = Primary,
                    contentColor = OnPrimary
                ) {
                    // The button's click clears startRequested before opening the dialog, so an
                    // error from an earlier attempt is not shown in the fresh dialog.
                    Icon(Icons.Filled.Edit, contentDescription = "שיחה חדשה")
                }
            }
        ) { padding ->
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding)
            ) {
                // The list is read once here so that every branch of the when below tests the same
                // value.
                val conversations = uiState.conversations
                // Branch order matters. The spinner and the error panel take over only while no
                // conversations are loaded, so a reload or a failed refresh leaves an already
                // shown list on screen.
                when {
                    uiState.isLoading && conversations.isEmpty() -> {
                        CircularProgressIndicator(Modifier.align(Alignment.Center), color = Primary)
                    }
                    uiState.error != null && conversations.isEmpty() -> {
                        Column(
                            modifier = Modifier
                                .align(Alignment.Center)
                                .padding(24.dp),
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            // The branch has already checked that error is not null; the elvis
                            // only satisfies the String parameter.
                            Text(uiState.error ?: "", color = Error, fontSize = 15.sp)
                            Spacer(Modifier.height(12.dp))
                            // Retry reloads only the conversations; the profile is fetched by the
                            // effect above.
                            Button(onClick = { viewModel.loadConversations() }) {
                                Text("נסה שוב")
                            }
                        }
                    }
                    // Reached when loading has finished without an error and the list is still
                    // empty.
                    conversations.isEmpty() -> {
                        Column(
                            modifier = Modifier
                                .align(Alignment.Center)
                                .padding(24.dp),
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            Text("אין שיחות עדיין", fontSize = 17.sp, fontWeight = FontWeight.Bold, color = OnSurface)
                            Spacer(Modifier.height(6.dp))
                            Text("לחץ על הכפתור כדי להתחיל שיחה חדשה", fontSize = 14.sp, color = Outline)
                        }
                    }
                    else -> {
                        // Both filters keep the view model's order. For example, [A accepted, B
                        // pending, C accepted] becomes requests [B] and accepted [A, C], drawn as
                        // header, B, divider, A, C.
                        val requests = conversations.filter { !it.isAccepted }
                        val accepted = conversations.filter { it.isAccepted }
                        LazyColumn(
                            modifier = Modifier.fillMaxSize(),
                            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp)
                        ) {
                            if (requests.isNotEmpty()) {
                                // The header is built from the pending list and is invoked with
                                // this item's scope as its receiver.
                                item { MessageRequestsHeader(requests).invoke(this) }
                                // Pending rows open through OpenChatAction, while accepted rows
                                // below call onChatClick with the id directly. Both kinds open the
                                // delete confirmation on long-press.
                                items(requests) { conv ->
                                    ConversationRow(
                                        conversation = conv,
                                        onClick = OpenChatAction(onChatClick, conv),
                                        onLongClick = { conversationToDelete = conv }
                                    )
                                }
                                // The divider separating requests from accepted chats exists only
                                // when at least one request is shown.
                                item { HorizontalDivider(Modifier.padding(vertical = 8.dp), color = OutlineVariant) }
                            }
                            // Accepted chats are drawn whether or not there are any requests; the
                            // list is never empty here because the empty case was handled above.
                            items(accepted) { conv ->
                                ConversationRow(
                                    conversation = conv,
                                    onClick = { onChatClick(conv.id) },
                                    onLongClick = { conversationToDelete = conv }
                                )
                            }
                        }
                    }
                }
            }
        }
    }

    // The dialog is kept in composition only while the flag is set, so its search query state is
    // reset each time it reopens.
    if (showNewChat) {
        // uiState.error is shared by every view-model call. Passing it only after a start request
        // keeps load errors out of the dialog.
        NewChatDialog(
            friends = uiState.friends,
            searchResults = uiState.searchResults,
            isSearching = uiState.isSearching,
            error = if (startRequested) uiState.error else null,
            onSearchQueryChanged = { viewModel.searchUsers(it) },
            onFriendSelected = { friend ->
                startRequested = true
                viewModel.startConversation(friend.friendUserId) { conversationId ->
                    showNewChat = false
                    // The callback carries the id of the conversation that was started or found.
                    // The dialog is closed first, then the chat is opened.
                    onChatClick(conversationId)
                }
            },
            onUserSelected = { user ->
                startRequested = true
                viewModel.startConversation(user.userId) { conversationId ->
                    showNewChat = false
                    // Searched users are started by userId, while friends above use friendUserId
                    // rather than the friend entry's own id.
                    onChatClick(conversationId)
                }
            },
            onCreateGroupClick = {
                showNewChat = false
                showCreateGroup = true
            },
            onDismiss = { showNewChat = false }
        )
    }

    // The dialog gets the same friend list as the new chat dialog. Its onCreate forwards to
    // createGroup, and onDone is run from the view model's completion callback.
    if (showCreateGroup) {
        CreateGroupDialog(
            friends = uiState.friends,
            onCreate = { name, memberIds, onDone -> viewModel.createGroup(name, memberIds) { onDone() } },
            onDismiss = { showCreateGroup = false }
        )
    }

    // Shown whenever a conversation has been long-pressed; it is named with the same fallbacks as
    // its row.
    conversationToDelete?.let { conv ->
        AlertDialog(
            onDismissRequest = { conversationToDelete = null },
            title = { Text("מחיקת שיחה") },
            text = { Text("למחוק את השיחה \"${conversationName(conv)}\"?") },
            confirmButton = {
                TextButton(onClick = {
                    viewModel.deleteConversation(conv.id)
                    conversationToDelete = null
                }) {
                    // The delete is requested before the dialog is cleared. The list updates only
                    // when the view model emits a new state.
                    Text("מחק", color = Error)
                }
            },
            dismissButton = {
                TextButton(onClick = { conversationToDelete = null }) {
                    // Cancelling, like dismissing outside the dialog, only clears the pending
                    // conversation; nothing is sent to the view model.
                    Text("ביטול")
                }
            },
            shape = RoundedCornerShape(20.dp)
        )
    }
}

/** Same fallback chain as the share picker rows. */
private fun conversationName(conv: ChatConversation): String =
    conv.groupName ?: conv.lastMessage?.senderName ?: "שיחה"

/**
 * Builds the one-line preview under a conversation name from its last message.
 */
private fun messagePreview(conv: ChatConversation): String {
    // A conversation with no last message gets an empty preview line rather than placeholder text.
    val message = conv.lastMessage ?: return ""
    // Image, video, file and voice messages show a fixed icon and label instead of their content;
    // every other type shows the raw content text.
    return when (message.type) {
        MessageType.IMAGE -> "📷 תמונה"
        MessageType.VIDEO -> "🎥 סרטון"
        MessageType.FILE -> "📎 קובץ"
        MessageType.VOICE -> "🎤 הודעה קולית"
        else -> message.content
    }
}

/**
 * Formats the time shown at the end of a row from the last message's timestamp in epoch
 * milliseconds.
 */
private fun messageTime(timestamp: Long): String {
    // Zero stands for "no last message" (see the caller), so it and any negative value give an
    // empty string.
    if (timestamp <= 0L) return ""
    val then = Calendar.getInstance().apply { timeInMillis = timestamp }
    val now = Calendar.getInstance()
    // Both the year and the day of the year must match. The same date one year earlier differs in
    // YEAR and so counts as another day.
    val sameDay = then.get(Calendar.YEAR) == now.get(Calendar.YEAR) &&
        then.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR)
    // A message from earlier today shows a time such as 14:05. One from yesterday or before shows
    // a day and month such as 03/11, with no year.
    val pattern = if (sameDay) "HH:mm" else "dd/MM"
    // Both calendars and the formatter use the device's default time zone and locale. A new
    // formatter is built on each call.
    return SimpleDateFormat(pattern, Locale.getDefault()).format(Date(timestamp))
}

/**
 * Draws a round avatar of the given size on the PrimaryFixed background.
 */
@Composable
private fun ChatAvatar(url: String?, name: String, size: Dp, isGroup: Boolean = false) {
    Box(
        modifier = Modifier
            .size(size)
            .clip(CircleShape)
            .background(PrimaryFixed),
        contentAlignment = Alignment.Center
    ) {
        // Precedence: a non-blank URL shows the cropped image, else a group gets the group icon,
        // else a non-blank name shows its first character, else the person icon is shown.
        if (!url.isNullOrBlank()) {
            AsyncImage(
                model = url,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
        } else if (isGroup) {
            Icon(Icons.Filled.Group, contentDescription = null, tint = Primary)
        } else if (name.isNotBlank()) {
            // take(1) returns the first character as a String. For the name "x-ray" the avatar
            // shows "x".
            Text(name.take(1), color = Primary, fontWeight = FontWeight.Bold)
        } else {
            Icon(Icons.Filled.Person, contentDescription = null, tint = Primary)
        }
    }
}

/**
 * One conversation: avatar, name with an optional verified mark, preview line and time. A tap
 * opens the chat and a long-press asks to delete it.
 */
@Composable
private fun ConversationRow(
    conversation: ChatConversation,
    onClick: () -> Unit,
    onLongClick: () -> Unit
) {
    // The name is computed once and used both for the title and for the avatar's initial.
    val name = conversationName(conversation)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .combinedClickable(onClick = onClick, onLongClick = onLongClick)
            .padding(horizontal = 4.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The group flag is passed so that a group without an avatar URL shows the group icon
        // instead of an initial.
        ChatAvatar(conversation.avatarUrl, name, 50.dp, conversation.isGroup)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // weight(1f, fill = false) lets a short name take only its own width, so the
                // verified mark sits right after it. A long name is capped and ellipsized before
                // the mark.
                Text(
                    text = name,
                    fontWeight = FontWeight.SemiBold,
                    fontSize = 16.sp,
                    color = OnSurface,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f, fill = false)
                )
                if (conversation.isVerified) {
                    Spacer(Modifier.width(4.dp))
                    Icon(Icons.Filled.Verified, contentDescription = "מאומת", tint = Primary, modifier = Modifier.size(16.dp))
                }
            }
            Text(
                text = messagePreview(conversation),
                fontSize = 14.sp,
                color = OnSurfaceVariant,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
        // The time sits outside the weighted column, so it keeps its place at the row's end
        // however long the name or preview is. With no last message it falls back to 0 and shows
        // nothing.
        Text(
            text = messageTime(conversation.lastMessage?.timestamp ?: 0L),
            fontSize = 12.sp,
            color = Outline
        )
    }
}

/**
 * The drawer: my profile on top, then the screens no tab reaches and logging out. Each action
 * closes the drawer itself (see the caller).
 */
@Composable
private fun ChatListDrawerContent(
    isAdmin: Boolean,
    displayName: String,
    avatarUrl: String?,
    onProfileClick: () -> Unit,
    onEditProfile: () -> Unit,
    onSettings: () -> Unit,
    onAdmin: () -> Unit,
    onAbout: () -> Unit,
    onLogout: () -> Unit,
    onClose: () -> Unit
) {
    // The drawer contents are built top to bottom: close button, profile row, navigation items,
    // then logout below a divider.
    Column(Modifier.fillMaxWidth().padding(12.dp)) {
        // Arrangement.End follows the layout direction, so the close button lands at the end edge
        // for both right-to-left and left-to-right text.
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
            IconButton(onClick = onClose) {
                Icon(Icons.Filled.Close, contentDescription = "סגור")
            }
        }
        // The whole profile row is clickable, with the same fallbacks for the avatar as elsewhere.
        // It uses its own callback, separate from the edit-profile item.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(16.dp))
                .clickable(onClick = onProfileClick)
                .padding(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            ChatAvatar(avatarUrl, displayName, 56.dp)
            Spacer(Modifier.width(12.dp))
            Column {
                Text(displayName, fontWeight = FontWeight.Bold, fontSize = 18.sp, color = OnSurface)
                if (isAdmin) {
                    Text("מנהל", fontSize = 13.sp, color = Secondary)
                }
            }
        }
        HorizontalDivider(Modifier.padding(vertical = 8.dp), color = OutlineVariant)
        NavigationDrawerItem(
            label = { Text(Screen.EditProfile.title) },
            icon = { Icon(Icons.Filled.Person, contentDescription = null) },
            selected = false,
            onClick = onEditProfile
        )
        NavigationDrawerItem(
            label = { Text(Screen.Settings.title) },
            icon = { Icon(Icons.Filled.Settings, contentDescription = null) },
            selected = false,
            onClick = onSettings
        )
        // The admin entry is composed only for admins; for other users it takes no space.
        if (isAdmin) {
            NavigationDrawerItem(
                label = { Text(Screen.Admin.title) },
                icon = { Icon(Icons.Filled.AdminPanelSettings, contentDescription = null) },
                selected = false,
                onClick = onAdmin
            )
        }
        NavigationDrawerItem(
            label = { Text(Screen.About.title) },
            icon = { Icon(Icons.Filled.Info, contentDescription = null) },
            selected = false,
            onClick = onAbout
        )
        HorizontalDivider(Modifier.padding(vertical = 8.dp), color = OutlineVariant)
        // Logout is drawn in the error color and set apart by a divider.
        NavigationDrawerItem(
            label = { Text("התנתקות", color = Error) },
            icon = { Icon(Icons.AutoMirrored.Filled.Logout, contentDescription = null, tint = Error) },
            selected = false,
            onClick = onLogout
        )
    }
}

/**
 * New chat: a friend from my list, or a user found by search; the first row opens group creation.
 */
@Composable
private fun NewChatDialog(
    friends: List<Friend>,
    searchResults: List<SearchedUser>,
    isSearching: Boolean,
    error: String?,
    onSearchQueryChanged: (String) -> Unit,
    onFriendSelected: (Friend) -> Unit,
    onUserSelected: (SearchedUser) -> Unit,
    onCreateGroupClick: () -> Unit,
    onDismiss: () -> Unit
) {
    // The state object is kept, rather than delegated with by, so that SearchClearButton can
    // receive it and change the query itself.
    val searchQuery = remember { mutableStateOf("") }
    // Each keystroke restarts the effect, which cancels the previous wait.
    LaunchedEffect(searchQuery.value) {
        debounceSearchQuery(onSearchQueryChanged, searchQuery.value)
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("שיחה חדשה", fontWeight = FontWeight.Bold) },
        text = {
            Column {
                OutlinedTextField(
                    value = searchQuery.value,
                    onValueChange = { searchQuery.value = it },
                    placeholder = { Text("חפש משתמש...") },
                    leadingIcon = { Icon(Icons.Filled.Search, contentDescription = null) },
                    trailingIcon = { SearchClearButton(searchQuery, onSearchQueryChanged) },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(12.dp)
                )
                if (error != null) {
                    Text(error, color = Error, fontSize = 13.sp, modifier = Modifier.padding(top = 6.dp))
                }
                LazyColumn(modifier = Modifier.heightIn(max = 380.dp)) {
                    // Search rows and the divider after them appear only for a non-blank query.
                    // Clearing the field leaves just the create-group row and the friends.
                    if (searchQuery.value.isNotBlank()) {
                        if (isSearching) {
                            item {
                                Box(Modifier.fillMaxWidth().padding(12.dp), contentAlignment = Alignment.Center) {
                                    CircularProgressIndicator(Modifier.size(24.dp), color = Primary, strokeWidth = 2.dp)
                                }
                            }
                        } else if (searchResults.isEmpty() && searchQuery.value.length >= 2) {
                            // The "no users" text needs at least two characters. For "a" with no
                            // results nothing is shown, while "ab" with no results shows the
                            // message.
                            item { Text("לא נמצאו משתמשים", color = Outline, modifier = Modifier.padding(12.dp)) }
                        }
                        // Results are drawn even while isSearching is true, so earlier results
                        // stay under the spinner until new ones arrive.
                        items(searchResults) { user ->
                            PersonRow(
                                name = user.displayName,
                                avatarUrl = user.avatarUrl,
                                isVerified = user.isVerified,
                                onClick = { onUserSelected(user) }
                            )
                        }
                        // The divider closes the search section and appears even when that section
                        // has no rows.
                        item { HorizontalDivider(Modifier.padding(vertical = 6.dp), color = OutlineVariant) }
                    }
                    // The create-group row is always present, after any search section and before
                    // the friends.
                    item { CreateGroupItem(onCreateGroupClick) }
                    if (friends.isNotEmpty()) {
                        item {
                            Text("חברים", fontWeight = FontWeight.Bold, color = Outline, fontSize = 13.sp, modifier = Modifier.padding(vertical = 6.dp))
                        }
                    }
                    // Rows are keyed by each Friend's id, which the key lambda reads through a
                    // cast, so row state follows the friend when the list changes.
                    items(
                        count = friends.size,
                        key = FriendPickerItemKey({ (it as Friend).id }, friends),
                        contentType = FriendPickerItemContentType(FriendPickerNullContentType, friends)
                    ) { index ->
                        val friend = friends[index]
                        // A non-blank nickname wins over the display name; the avatar's initial
                        // comes from whichever one is shown.
                        PersonRow(
                            name = friend.nickname.ifBlank { friend.displayName },
                            avatarUrl = friend.avatarUrl,
                            isVerified = friend.isVerified,
                            onClick = FriendPickerSelectAction(onFriendSelected, friend)
                        )
                    }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = onDismiss) { Text("ביטול") }
        },
        shape = RoundedCornerShape(20.dp)
    )
}

/**
 * A single tappable person row used for both search results and friends. The verified mark follows
 * the name when the flag is set.
 */
@Composable
private fun PersonRow(name: String, avatarUrl: String?, isVerified: Boolean, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 4.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        ChatAvatar(avatarUrl, name, 40.dp)
        Spacer(Modifier.width(12.dp))
        Text(name, fontWeight = FontWeight.SemiBold, color = OnSurface)
        if (isVerified) {
            Spacer(Modifier.width(4.dp))
            Icon(Icons.Filled.Verified, contentDescription = "מאומת", tint = Primary, modifier = Modifier.size(16.dp))
        }
    }
}

/**
 * Group creation: a name and the friends to add (by their user ids).
 */
@Composable
private fun CreateGroupDialog(
    friends: List<Friend>,
    onCreate: (name: String, memberIds: List<String>, onDone: () -> Unit) -> Unit,
    onDismiss: () -> Unit
) {
    // The name is trimmed only on submit. Whitespace-only input keeps the create button disabled.
    var groupName by remember { mutableStateOf("") }
    // Holds friendUserId values, not Friend.id. These ids are what onCreate receives as member
    // ids.
    val selectedIds = remember { mutableStateOf(setOf<String>()) }
    // Set on submit and never cleared here, so the button stays disabled against a second submit
    // until onDone closes the dialog. The caller passes onDismiss as onDone.
    val isCreating = remember { mutableStateOf(false) }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("קבוצה חדשה", fontWeight = FontWeight.Bold) },
        text = {
            Column {
                OutlinedTextField(
                    value = groupName,
                    onValueChange = { groupName = it },
                    placeholder = { Text("שם הקבוצה") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(12.dp)
                )
                Spacer(Modifier.height(8.dp))
                if (friends.isEmpty()) {
                    Text("אין חברים להוספה", color = Outline)
                }
                LazyColumn(modifier = Modifier.heightIn(max = 320.dp)) {
                    items(
                        count = friends.size,
                        key = ItemKeyAt({ (it as Friend).id }, friends),
                        contentType = ItemContentTypeAt(NullContentType, friends)
                    ) { index ->
                        val friend = friends[index]
                        // Selection is recomputed from the set on each recomposition, so the row
                        // click and the checkbox both show the same value.
                        val selected = friend.friendUserId in selectedIds.value
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable(onClick = FriendSelectClickAction(selected, friend, selectedIds))
                                .padding(vertical = 4.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // The checkbox and the row's click action get the same selected value,
                            // friend and set, so tapping either one changes the same entry.
                            Checkbox(
                                checked = selected,
                                onCheckedChange = FriendSelectToggleAction(selected, friend, selectedIds)
                            )
                            Spacer(Modifier.width(8.dp))
                            // The label uses the same nickname-then-display-name fallback as the
                            // new chat list.
                            Text(friend.nickname.ifBlank { friend.displayName }, color = OnSurface)
                        }
                    }
                }
            }
        },
        confirmButton = {
            Button(
                enabled = groupName.isNotBlank() && selectedIds.value.isNotEmpty() && !isCreating.value,
                onClick = {
                    isCreating.value = true
                    onCreate(groupName.trim(), selectedIds.value.toList(), onDismiss)
                }
            ) {
                // The content reads isCreating and selectedIds, so the label can react while a
                // group is being created or the selection changes. The button itself is enabled
                // only with a non-blank name, at least one member and no creation in progress.
                CreateGroupButtonContent(this, isCreating, selectedIds)
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("ביטול") }
        },
        shape = RoundedCornerShape(20.dp)
    )
}
