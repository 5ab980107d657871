/*
 * Drives one chat screen: the whole screen state lives in one StateFlow of ChatDetailUiState, and
 * every action replaces it with a modified copy. On creation it fills the header from the cached
 * conversation list. It then starts coroutines that load messages, the current user, the display
 * name, friends and conversation status, plus a loop that re-reads messages and typing state every
 * three seconds. Actions such as sending text, media, voice and location, editing, reacting,
 * deleting and group changes go through ChatRepository or ApiService, then either append the
 * returned message or reload the list. Media is uploaded first, and the returned file id becomes a
 * media URL packed into the message content with '|' separators.
 */
package com.solritro.signal.ui.screens.chat

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.location.LocationManager
import android.Manifest
import android.content.pm.PackageManager
import android.media.MediaMetadataRetriever
import android.net.Uri
import androidx.core.content.ContextCompat
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.solritro.signal.data.model.ChatMessage
import com.solritro.signal.data.remote.ApiService
import com.solritro.signal.data.repository.ChatRepository
import com.solritro.signal.data.repository.FriendsRepository
import com.solritro.signal.service.AudioRecorderManager
import dagger.hilt.android.lifecycle.HiltViewModel
import java.io.File
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Hilt supplies both repositories, ApiService and the SavedStateHandle whose navigation arguments
 * identify the conversation.
 */
@HiltViewModel
class ChatDetailViewModel @Inject constructor(
    private val chatRepository: ChatRepository,
    private val friendsRepository: FriendsRepository,
    val apiService: ApiService,
    savedStateHandle: SavedStateHandle
) : ViewModel() {

    /**
     * The navigation argument named friendId serves as the conversation id for every repository
     * call. When it is missing it becomes an empty string, and lookups by id then find nothing.
     */
    private val conversationId: String = savedStateHandle["friendId"] ?: ""

    /**
     * Every update below writes a copy built from the current value, so fields not named in copy
     * keep what they had.
     */
    private val _uiState = MutableStateFlow(ChatDetailUiState())
    val uiState: StateFlow<ChatDetailUiState> = _uiState.asStateFlow()

    /**
     * -1 marks that no poll has finished yet, so the first poll only records the count and plays
     * no tone.
     */
    private var lastMessageCount = -1
    /**
     * Milliseconds of the last typing signal sent; sendTypingIndicator compares against it to
     * throttle.
     */
    private var lastTypingSentTime = 0L
    private var myUserId = ""

    /**
     * The cache read runs synchronously first, so the header can show a name before any network
     * call. Each later call launches its own coroutine, so their results arrive in no fixed order
     * and each writes only its own fields.
     */
    init {
        loadNameFromCache()
        loadMessages()
        loadCurrentUser()
        loadFriendName()
        loadFriends()
        loadConversationStatus()
        startPolling()
    }

    /**
     * Looks this conversation up in the repository's cached list; if it is absent the defaults
     * stay until the network loaders fill them in. A null group name becomes an empty string,
     * which loadMessages later treats as blank.
     */
    private fun loadNameFromCache() {
        val cached = chatRepository.getCachedConversations().find { it.id == conversationId }
        if (cached != null) {
            _uiState.value = _uiState.value.copy(
                friendName = cached.groupName ?: "",
                friendAvatarUrl = cached.avatarUrl,
                isOtherVerified = cached.isVerified,
                isGroup = cached.isGroup
            )
        }
    }

    /**
     * The loop lives in viewModelScope, so it stops when the ViewModel is cleared; isActive ends
     * it on cancellation.
     */
    private fun startPolling() {
        viewModelScope.launch {
            while (isActive) {
                // The first fetch waits 3 s, since loadMessages already did the initial load in
                // init.
                delay(3000)
                chatRepository.getMessages(conversationId).onSuccess { messages ->
                    // Play sound on new incoming message
                    if (lastMessageCount >= 0 && messages.size > lastMessageCount) {
                        // The tone plays only when the list grew and its last message came from
                        // someone else. Example: previous count 10, new fetch 11, last sender
                        // differs from currentUserId, so the tone plays. Your own sent message
                        // also raises the count, but the sender check skips it.
                        val newMsg = messages.lastOrNull()
                        if (newMsg != null && newMsg.senderId != _uiState.value.currentUserId) {
                            playIncomingMessageTone()
                        }
                    }
                    // Updated after every successful poll, including a shrink after a deletion, so
                    // the next comparison starts from the current size.
                    lastMessageCount = messages.size

                    _uiState.value = _uiState.value.copy(
                        messages = messages
                    )
                }

                // Check typing status
                chatRepository.getTypingStatus(conversationId).onSuccess { typing ->
                    _uiState.value = _uiState.value.copy(isOtherTyping = typing)
                }
            }
        }
    }

    /**
     * Keeps only entries whose isPending is false, so state.friends never holds pending requests.
     */
    private fun loadFriends() {
        viewModelScope.launch {
            friendsRepository.getFriends().onSuccess { friends ->
                _uiState.value = _uiState.value.copy(
                    friends = friends.filter { !it.isPending }
                )
            }
        }
    }

    /**
     * A null id from the repository is stored as an empty string, which matches no sender id in
     * later comparisons.
     */
    private fun loadCurrentUser() {
        viewModelScope.launch {
            val userId = chatRepository.getCurrentUserId() ?: ""
            _uiState.value = _uiState.value.copy(currentUserId = userId)
        }
    }

    /**
     * Resolves the header name in two tiers: the conversation's own non-blank groupName first,
     * otherwise a friend matched by id. Result.onSuccess is inline, so return@launch inside it
     * ends the whole coroutine, and the friends lookup never runs once a name is found.
     */
    private fun loadFriendName() {
        viewModelScope.launch {
            // Try the conversation's own name first (a group's name too, so a rename shows)
            chatRepository.getConversations().onSuccess { convos ->
                val conv = convos.find { it.id == conversationId }
                if (conv != null) {
                    val name = conv.groupName
                    val avatar = conv.avatarUrl
                    if (!name.isNullOrBlank()) {
                        _uiState.value = _uiState.value.copy(
                            friendName = name,
                            friendAvatarUrl = avatar
                        )
                        return@launch
                    }
                }
            }

            // Fallback: look the name up in the friends list
            friendsRepository.getFriends().onSuccess { friends ->
                // Try to find by conversation ID first, then by userId from conversation
                val friend = friends.find { it.friendUserId == conversationId || it.id == conversationId }
                    ?: if (_uiState.value.otherUserId.isNotEmpty()) {
                        // otherUserId is filled by loadConversationStatus in a separate coroutine,
                        // so on the first call it may still be empty and this second lookup is
                        // then skipped.
                        friends.find { it.friendUserId == _uiState.value.otherUserId }
                    } else null

                // With no match, name and avatar keep their current values, for example those from
                // the cache.
                if (friend != null) {
                    _uiState.value = _uiState.value.copy(
                        friendName = friend.displayName,
                        friendAvatarUrl = friend.avatarUrl
                    )
                }
            }
        }
    }

    /**
     * Public so actions can refresh after changes. It sets isLoading and clears error before
     * fetching, and on success replaces the whole message list.
     */
    fun loadMessages() {
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isLoading = true, error = null)

            val result = chatRepository.getMessages(conversationId)

            result.onSuccess { messages ->
                _uiState.value = _uiState.value.copy(
                    messages = messages,
                    isLoading = false
                )

                // If name is still empty, use the senderName from a received message
                if (_uiState.value.friendName.isBlank() && messages.isNotEmpty()) {
                    // currentUserId may still be empty if loadCurrentUser has not finished. The
                    // extra check against the literal "me" also excludes messages whose sender is
                    // tagged that way. Example: messages from "me" and "u7" with a blank name give
                    // u7's senderName.
                    val myId = _uiState.value.currentUserId
                    val otherMsg = messages.find { it.senderId != myId && it.senderId != "me" }
                    if (otherMsg != null && !otherMsg.senderName.isBlank()) {
                        _uiState.value = _uiState.value.copy(friendName = otherMsg.senderName)
                    }
                }
            }.onFailure { error ->
                _uiState.value = _uiState.value.copy(
                    isLoading = false,
                    error = error.message
                )
            }
        }
    }

    /**
     * Sets acceptance, the participant list and otherUserId from the network conversation list; if
     * the conversation is not found, the state is left unchanged.
     */
    private fun loadConversationStatus() {
        viewModelScope.launch {
            chatRepository.getConversations().onSuccess { conversations ->
                val convo = conversations.find { it.id == conversationId }
                if (convo != null) {
                    // Read from the repository: the UI state's id may not be loaded yet.
                    val myId = chatRepository.getCurrentUserId() ?: _uiState.value.currentUserId
                    // Takes the first participant who is not the current user. In a group that is
                    // simply whichever comes first, and a list holding only the current user gives
                    // an empty string. Example: participants [u1, u2] with myId u1 gives u2.
                    val otherId = convo.participants.firstOrNull { it != myId } ?: ""
                    _uiState.value = _uiState.value.copy(
                        isAccepted = convo.isAccepted,
                        otherUserId = otherId,
                        participants = convo.participants
                    )
                }
            }
        }
    }

    /**
     * Only a successful call sets isAccepted; a failure puts its message into error.
     */
    fun acceptConversation() {
        viewModelScope.launch {
            chatRepository.acceptConversation(conversationId).onSuccess {
                _uiState.value = _uiState.value.copy(isAccepted = true)
            }.onFailure { error ->
                _uiState.value = _uiState.value.copy(error = error.message)
            }
        }
    }

    /**
     * Blocks otherUserId. While that id is still empty the call does nothing, and onBlocked runs
     * only after the repository reports success.
     */
    fun blockUser(onBlocked: () -> Unit = {}) {
        viewModelScope.launch {
            val otherId = _uiState.value.otherUserId
            if (otherId.isEmpty()) return@launch
            chatRepository.blockUser(otherId).onSuccess {
                onBlocked()
            }.onFailure { error ->
                _uiState.value = _uiState.value.copy(error = error.message)
            }
        }
    }

    fun sendTypingIndicator() {
        val now = System.currentTimeMillis()
        // Example: last sent at 10 000 ms; a keystroke at 12 500 is dropped (2 500 < 3 000), while
        // one at 13 000 is sent and becomes the new mark. The mark is set before the network call,
        // so a failed send still counts toward the throttle.
        if (now - lastTypingSentTime < 3000) return // throttle to max 1 every 3s
        lastTypingSentTime = now
        viewModelScope.launch {
            chatRepository.sendTypingIndicator(conversationId)
        }
    }

    fun setReplyTo(message: ChatMessage?) {
        _uiState.value = _uiState.value.copy(replyToMessage = message)
    }

    /**
     * The reply id is read before the coroutine starts, so it reflects the reply chosen when Send
     * was pressed. The reply is cleared only on success.
     */
    fun sendMessageWithReply(content: String, linkTitle: String? = null, linkDescription: String? = null, linkImage: String? = null, linkUrl: String? = null) {
        if (content.isBlank()) return
        val replyToId = _uiState.value.replyToMessage?.id

        viewModelScope.launch {
            chatRepository.sendMessage(
                conversationId, content, "TEXT",
                replyToId = replyToId,
                linkTitle = linkTitle,
                linkDescription = linkDescription,
                linkImage = linkImage,
                linkUrl = linkUrl
            ).onSuccess { sentMsg ->
                val currentMessages = _uiState.value.messages.toMutableList()
                // The poll may already have delivered the same message, so it is appended only if
                // no message with its id is present. replyToMessage is reset in both cases.
                if (!currentMessages.any { it.id == sentMsg.id }) {
                    currentMessages.add(sentMsg)
                }
                _uiState.value = _uiState.value.copy(replyToMessage = null, messages = currentMessages)
            }.onFailure { error ->
                _uiState.value = _uiState.value.copy(error = error.message)
            }
        }
    }

    /**
     * mode is passed to the repository unchanged and defaults to "me". Success triggers a full
     * reload instead of removing the item locally.
     */
    fun deleteMessage(messageId: String, mode: String = "me") {
        viewModelScope.launch {
            chatRepository.deleteMessage(messageId, mode).onSuccess {
                // Reload messages to reflect deletion
                loadMessages()
            }.onFailure { error ->
                _uiState.value = _uiState.value.copy(error = error.message)
            }
        }
    }

    suspend fun getAuthHeader(): String = chatRepository.getAuthHeader()

    /** The chats a message can be forwarded to, as last loaded. */
    fun getCachedConversations() = chatRepository.getCachedConversations()

    fun clearError() {
        _uiState.value = _uiState.value.copy(error = null)
    }

    /**
     * On success the whole list is reloaded to show the new reaction; a failure is ignored and the
     * list stays as it was.
     */
    fun reactToMessage(messageId: String, emoji: String) {
        viewModelScope.launch {
            chatRepository.reactToMessage(messageId, emoji).onSuccess {
                loadMessages()
            }
        }
    }

    /**
     * Reports a view-once message as seen directly through ApiService. Any exception, including
     * one from the auth lookup, is swallowed, and no state changes.
     */
    fun markViewOnceSeen(messageId: String) {
        viewModelScope.launch {
            try {
                val authHeader = chatRepository.getAuthHeader()
                apiService.markViewOnceSeen(authHeader, mapOf("messageId" to messageId))
            } catch (e: Exception) {
                // Silent
            }
        }
    }

    // --- Edit Message ---
    fun startEditing(message: ChatMessage) {
        // Only one message can be in edit mode at a time; saveEdit reads it from state, so this
        // must run first.
        _uiState.value = _uiState.value.copy(editingMessage = message)
    }

    fun cancelEditing() {
        _uiState.value = _uiState.value.copy(editingMessage = null)
    }

    /**
     * Returns at once when no message is in edit mode. Edit mode ends on both success and failure,
     * so a failed edit must be restarted with startEditing.
     */
    fun saveEdit(newContent: String) {
        val msg = _uiState.value.editingMessage ?: return
        viewModelScope.launch {
            chatRepository.editMessage(msg.id, newContent).onSuccess {
                _uiState.value = _uiState.value.copy(editingMessage = null)
                loadMessages()
            }.onFailure { error ->
                _uiState.value = _uiState.value.copy(error = error.message, editingMessage = null)
            }
        }
    }

    // --- Pending Image ---
    fun setPendingImage(uri: Uri?) {
        // Each new image, or null to dismiss, resets view-once and caption, so those settings
        // never carry over to the next picked image.
        _uiState.value = _uiState.value.copy(pendingImageUri = uri, pendingImageViewOnce = false, pendingImageCaption = "")
    }

    fun setPendingVideo(uri: Uri?) {
        _uiState.value = _uiState.value.copy(pendingVideoUri = uri)
    }

    /**
     * The URI is cleared and isLoading set before the coroutine starts, so a second tap finds no
     * pending video and returns.
     */
    fun sendPendingVideo(context: Context, caption: String = "") {
        val uri = _uiState.value.pendingVideoUri ?: return
        _uiState.value = _uiState.value.copy(isLoading = true, pendingVideoUri = null)
        viewModelScope.launch {
            // Extract video thumbnail frame
            var thumbUrl: String? = null
            try {
                val retriever = MediaMetadataRetriever()
                retriever.setDataSource(context, uri)
                // Grab frame at 1 second (1_000_000 microseconds)
                val frame = retriever.getFrameAtTime(1_000_000)
                retriever.release()

                // A null frame means no thumbnail, and the video is still sent.
                if (frame != null) {
                    // Write thumbnail bitmap to a cache file to upload it
                    val thumbFile = java.io.File(context.cacheDir, "vthumb_${System.currentTimeMillis()}.jpg")
                    // Writes a JPEG at quality 70 into a new file in cacheDir named by the current
                    // milliseconds; the bitmap is recycled once written.
                    java.io.FileOutputStream(thumbFile).use { out ->
                        frame.compress(android.graphics.Bitmap.CompressFormat.JPEG, 70, out)
                    }
                    frame.recycle()

                    val thumbUri = android.net.Uri.fromFile(thumbFile)
                    val thumbResult = chatRepository.uploadFile(conversationId, context, thumbUri)
                    if (thumbResult.isSuccess) {
                        val thumbFileId = thumbResult.getOrNull()!!
                        // The thumbnail uses the same media URL form as the video. If its upload
                        // fails, thumbUrl stays null.
                        thumbUrl = "${com.solritro.signal.data.remote.ApiClient.BASE_URL}messages/media.php?file_id=$thumbFileId"
                    }
                }
            } catch (_: Exception) {
                // Thumbnail extraction failed — continue without it
            }

            // Upload the actual video file
            chatRepository.uploadFile(conversationId, context, uri).onSuccess { fileId ->
                val url = "${com.solritro.signal.data.remote.ApiClient.BASE_URL}messages/media.php?file_id=$fileId"
                // VIDEO protocol: [caption|][thumb_url|]media_url
                val content = buildList {
                    // Example: caption "hi" with a thumbnail gives "hi|<thumbUrl>|<url>"; no
                    // caption and no thumbnail gives just "<url>".
                    if (caption.isNotEmpty()) add(caption)
                    if (thumbUrl != null) add(thumbUrl)
                    add(url)
                }.joinToString("|")
                // Only an upload failure reaches error; the send result is used only to trigger a
                // reload.
                chatRepository.sendMessage(conversationId, content, "VIDEO").onSuccess {
                    loadMessages()
                }
            }.onFailure { error ->
                _uiState.value = _uiState.value.copy(error = error.message)
            }
            // Runs after either outcome and ends the loading state set before launch.
            _uiState.value = _uiState.value.copy(isLoading = false)
        }
    }

    /**
     * Flips the view-once flag of the pending image; the flag is read when the image is sent.
     */
    fun toggleViewOnce() {
        _uiState.value = _uiState.value.copy(pendingImageViewOnce = !_uiState.value.pendingImageViewOnce)
    }

    fun updatePendingCaption(caption: String) {
        _uiState.value = _uiState.value.copy(pendingImageCaption = caption)
    }

    /**
     * Caption and view-once are captured before launch, then cleared along with the URI in the
     * first state write, so the preview closes while the upload runs.
     */
    fun sendPendingImage(context: Context) {
        val uri = _uiState.value.pendingImageUri ?: return
        val caption = _uiState.value.pendingImageCaption.trim()
        val isViewOnce = _uiState.value.pendingImageViewOnce

        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(
                isLoading = true,
                pendingImageUri = null,
                pendingImageCaption = "",
                pendingImageViewOnce = false
            )

            chatRepository.uploadFile(conversationId, context, uri).onSuccess { fileId ->
                val url = "${com.solritro.signal.data.remote.ApiClient.BASE_URL}messages/media.php?file_id=$fileId"
                val prefix = if (isViewOnce) "VIEW_ONCE|" else ""
                // Content layout is an optional "VIEW_ONCE|" prefix, an optional "caption|", then
                // the URL. Example: view-once with caption "hi" gives "VIEW_ONCE|hi|<url>"; with
                // neither it is just "<url>".
                val content = if (caption.isNotEmpty()) "$prefix$caption|$url" else "$prefix$url"

                chatRepository.sendMessage(conversationId, content, "IMAGE").onSuccess { sentMsg ->
                    val currentMessages = _uiState.value.messages.toMutableList()
                    // Skips the append when polling has already added a message with the same id.
                    if (!currentMessages.any { it.id == sentMsg.id }) {
                        currentMessages.add(sentMsg)
                    }
                    _uiState.value = _uiState.value.copy(messages = currentMessages)
                }
            }.onFailure { error ->
                _uiState.value = _uiState.value.copy(error = error.message)
            }

            // Runs whether the upload succeeded or failed, so loading always ends.
            _uiState.value = _uiState.value.copy(isLoading = false)
        }
    }

    /**
     * Same flow and content layout as sendPendingImage, except that the picked image is first
     * redrawn with the editor's strokes, rotation and text. Stroke and text coordinates are in the
     * 720x1280 space that flattenImage maps from.
     */
    fun sendEditedImage(
        context: Context,
        drawPathsData: List<Pair<List<FloatArray>, Int>>,
        rotation: Float,
        textOverlay: String,
        textColorInt: Int,
        textIsBold: Boolean,
        textIsItalic: Boolean,
        textHasBg: Boolean,
        textPos: FloatArray,
        textScale: Float,
        textRot: Float
    ) {
        val uri = _uiState.value.pendingImageUri ?: return
        val caption = _uiState.value.pendingImageCaption.trim()
        val isViewOnce = _uiState.value.pendingImageViewOnce

        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(
                isLoading = true,
                pendingImageUri = null,
                pendingImageCaption = "",
                pendingImageViewOnce = false
            )

            try {
                // Flatten the image with edits, off the main thread
                val flattenedFile = withContext(Dispatchers.IO) { flattenImage(
                    context, uri, drawPathsData, rotation,
                    textOverlay, textColorInt, textIsBold, textIsItalic, textHasBg,
                    textPos, textScale, textRot
                ) }
                // flattenImage returns null on any failure; the unedited image is then uploaded,
                // so the send still goes through.
                val uriToUpload = flattenedFile ?: uri

                // Upload the flattened image, or the original if flattening failed
                chatRepository.uploadFile(conversationId, context, uriToUpload).onSuccess { fileId ->
                    val url = "${com.solritro.signal.data.remote.ApiClient.BASE_URL}messages/media.php?file_id=$fileId"
                    val prefix = if (isViewOnce) "VIEW_ONCE|" else ""
                    val content = if (caption.isNotEmpty()) "$prefix$caption|$url" else "$prefix$url"

                    chatRepository.sendMessage(conversationId, content, "IMAGE").onSuccess { sentMsg ->
                        val currentMessages = _uiState.value.messages.toMutableList()
                        if (!currentMessages.any { it.id == sentMsg.id }) {
                            currentMessages.add(sentMsg)
                        }
                        _uiState.value = _uiState.value.copy(messages = currentMessages)
                    }
                }.onFailure { error -> _uiState.value = _uiState.value.copy(error = error.message) }
            } catch (e: Exception) {
                // Only thrown exceptions land here with this fixed message. Upload failures
                // reported through Result go to error.message above, and the pending image is
                // already cleared in both cases.
                _uiState.value = _uiState.value.copy(error = "שגיאה בשליחת התמונה")
            }

            _uiState.value = _uiState.value.copy(isLoading = false)
        }
    }

    /**
     * Decodes the full image, draws it rotated onto a new ARGB_8888 bitmap, adds strokes and
     * optional text on top, and writes a JPEG at quality 90 to cacheDir, returning its file URI.
     * It returns null when the stream cannot be opened, decoding gives no bitmap, or anything
     * throws. The work is blocking I/O and is called on Dispatchers.IO.
     */
    private fun flattenImage(
        context: Context,
        imageUri: Uri,
        drawPaths: List<Pair<List<FloatArray>, Int>>,
        rotation: Float,
        textOverlay: String,
        textColorInt: Int,
        textIsBold: Boolean,
        textIsItalic: Boolean,
        textHasBg: Boolean,
        textPos: FloatArray,
        textScale: Float,
        textRot: Float
    ): Uri? {
        return try {
            val inputStream = context.contentResolver.openInputStream(imageUri) ?: return null
            val originalBitmap = BitmapFactory.decodeStream(inputStream)
            inputStream.close()
            if (originalBitmap == null) return null

            // A quarter turn swaps the output's sides, so the whole picture stays in the frame.
            val quarterTurn = rotation % 180f != 0f
            // Example: a 1000x2000 image at 90° gives a 2000x1000 output. Any angle that is not a
            // multiple of 180 swaps the sides, including 45°.
            val width = if (quarterTurn) originalBitmap.height else originalBitmap.width
            val height = if (quarterTurn) originalBitmap.width else originalBitmap.height
            val resultBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(resultBitmap)

            // Apply rotation: rotate canvas, then draw the bitmap
            canvas.save()
            // Rotates about the centre of the output, with the original drawn centred on it.
            canvas.rotate(rotation, width / 2f, height / 2f)
            // Continuing the example, the original is placed at (500, -500), so its centre is
            // (1000, 500). The 90° turn about that point makes it fill the 2000x1000 frame.
            canvas.drawBitmap(originalBitmap, (width - originalBitmap.width) / 2f, (height - originalBitmap.height) / 2f, null)
            // restore drops the rotation, so the overlays below are drawn in the unrotated output
            // frame.
            canvas.restore()

            // Scale factors: the pixel coords from the edit screen (720x1280) are mapped to actual image dimensions
            val editScreenWidth = 720f
            val editScreenHeight = 1280f
            // Example: a 1440x2560 output gives scaleX = scaleY = 2; an output with a different
            // aspect ratio scales x and y by different amounts.
            val scaleX = width / editScreenWidth
            val scaleY = height / editScreenHeight

            // Draw paint strokes
            val strokePaint = Paint().apply {
                // Stroke width follows the horizontal scale only; at scaleX 2 the 8 px editor
                // stroke becomes 16 px.
                strokeWidth = 8f * scaleX
                style = Paint.Style.STROKE
                strokeCap = Paint.Cap.ROUND
                isAntiAlias = true
            }

            // Each entry is one stroke: its points as [x, y] arrays plus a colour. Consecutive
            // points are joined by lines, so a stroke with 0 or 1 points draws nothing.
            for ((floats, color) in drawPaths) {
                strokePaint.color = color
                for (i in 0 until floats.size - 1) {
                    val start = floats[i]
                    val end = floats[i + 1]
                    canvas.drawLine(start[0] * scaleX, start[1] * scaleY,
                        end[0] * scaleX, end[1] * scaleY, strokePaint)
                }
            }

            // Draw text overlay
            if (textOverlay.isNotEmpty()) {
                val textPaint = Paint().apply {
                    color = textColorInt
                    // Example: base 48 with textScale 1.5 and scaleX 2 gives a size of 144.
                    textSize = 48f * textScale * scaleX
                    isFakeBoldText = textIsBold
                    // Italic is imitated by skewing glyphs and bold by fake bolding, so no
                    // separate typeface is needed.
                    textSkewX = if (textIsItalic) -0.25f else 0f
                    isAntiAlias = true
                }

                canvas.save()
                // Translating to the text anchor and then rotating turns the text about that
                // anchor; drawText at (0, 0) puts the start of the baseline there.
                canvas.translate(textPos[0] * scaleX, textPos[1] * scaleY)
                canvas.rotate(textRot)

                if (textHasBg) {
                    val bgPaint = Paint().apply { color = Color.argb(128, 0, 0, 0) }
                    // Draws a half-transparent black box from one text size above the baseline to
                    // 12 px below it, padded 8 px on each side, with a 16 px corner radius.
                    canvas.drawRoundRect(-8f, -textPaint.textSize, textPaint.measureText(textOverlay) + 8f, 12f, 16f, 16f, bgPaint)
                }

                canvas.drawText(textOverlay, 0f, 0f, textPaint)
                canvas.restore()
            }

            // Save to cache file
            val file = File(context.cacheDir, "edited_${System.currentTimeMillis()}.jpg")
            java.io.FileOutputStream(file).use {
                resultBitmap.compress(Bitmap.CompressFormat.JPEG, 90, it)
            }

            // Both bitmaps are recycled after the JPEG is written; the returned URI points at the
            // file, not at these bitmaps.
            originalBitmap.recycle()
            resultBitmap.recycle()
            Uri.fromFile(file)
        } catch (e: Exception) {
            // Silently fail flattening
            null
        }
    }

    /**
     * Ignored while a recording is running. A new AudioRecorderManager is created on every call,
     * and if its startRecording returns no file, the state stays unchanged.
     */
    fun startRecording(context: Context) {
        if (_uiState.value.isRecording) return
        audioRecorder = AudioRecorderManager(context)
        val file = audioRecorder?.startRecording()
        if (file != null) {
            _uiState.value = _uiState.value.copy(
                isRecording = true,
                isRecordingPaused = false,
                recordingDuration = 0L,
                recordingAmplitudes = emptyList()
            )
            // Runs every 80 ms while isRecording holds. When paused it only refreshes the
            // duration; otherwise it also samples amplitude for the waveform. stopAndSendRecording
            // and cancelRecording cancel this job.
            recordingTimerJob = viewModelScope.launch {
                while (_uiState.value.isRecording) {
                    delay(80)
                    if (_uiState.value.isRecordingPaused) {
                        _uiState.value = _uiState.value.copy(
                            recordingDuration = audioRecorder?.getElapsedTime() ?: _uiState.value.recordingDuration
                        )
                    } else {
                        // Without a recorder the sample is 0.05.
                        val amp = audioRecorder?.getAmplitude() ?: 0.05f
                        val currentAmps = _uiState.value.recordingAmplitudes.toMutableList()
                        // Trimming starts only once the list has more than 60 entries, and one is
                        // then added, so the list settles at 61. Example: 61 entries, remove one
                        // to get 60, add one to get 61.
                        if (currentAmps.size > 60) currentAmps.removeAt(0)
                        currentAmps.add(amp)
                        _uiState.value = _uiState.value.copy(
                            recordingDuration = audioRecorder?.getElapsedTime() ?: 0,
                            recordingAmplitudes = currentAmps
                        )
                    }
                }
            }
        }
    }

    /**
     * The timer is cancelled first so it cannot add samples after the amplitudes are copied. The
     * state is reset before the upload so the recording UI closes at once.
     */
    fun stopAndSendRecording(context: Context) {
        recordingTimerJob?.cancel()
        val result = audioRecorder?.stopRecording()
        val finalAmplitudes = _uiState.value.recordingAmplitudes.toList()

        _uiState.value = _uiState.value.copy(isRecording = false, recordingDuration = 0, recordingAmplitudes = emptyList())

        if (result != null) {
            // stopRecording yields the file and elapsed time; a null result sends nothing.
            val (file, elapsedMs) = result
            val duration = elapsedMs.toLong()
            val uri = Uri.fromFile(file)
            viewModelScope.launch {
                _uiState.value = _uiState.value.copy(isLoading = true)
                val uploadResult = chatRepository.uploadFile(conversationId, context, uri)
                val fileId = uploadResult.getOrNull()

                if (fileId != null) {
                    val url = "${com.solritro.signal.data.remote.ApiClient.BASE_URL}messages/media.php?file_id=$fileId"
                    // Send amplitudes too: format is "filename|url|duration|amp1,amp2,..."
                    // Downsample amplitudes to 40 bars
                    val sampledAmps = if (finalAmplitudes.size > 40) {
                        // Picks every step-th sample from the start. Example: 100 samples gives
                        // step 2 and indices 0, 2, ..., 78. With the at most 61 samples the timer
                        // keeps, step is 1 and the first 40 are sent.
                        val step = finalAmplitudes.size / 40
                        (0 until 40).map { i ->
                            finalAmplitudes[minOf(i * step, finalAmplitudes.size - 1)]
                        }
                    } else finalAmplitudes
                    // Locale.US keeps '.' as the decimal mark, so values never contain the ','
                    // used as separator. Example: [0.123, 0.5] becomes "0.12,0.50".
                    val ampsString = sampledAmps.joinToString(",") { String.format(java.util.Locale.US, "%.2f", it) }
                    // Example: "voice_<ms>.m4a|<url>|4200|0.12,0.50", where 4200 is the elapsed
                    // time in milliseconds.
                    val content = "voice_${System.currentTimeMillis()}.m4a|$url|$duration|$ampsString"
                    val sendResult = chatRepository.sendMessage(conversationId, content, "VOICE")
                    if (sendResult.isSuccess) loadMessages()
                }
                _uiState.value = _uiState.value.copy(isLoading = false)
            }
        }
        // Cleared even while the upload is still running; the coroutine needs only the URI
        // captured above.
        audioRecorder = null
    }

    /**
     * Discards the recording through the manager and closes the recording UI. Amplitudes are left
     * as they are until the next startRecording resets them.
     */
    fun cancelRecording() {
        recordingTimerJob?.cancel()
        audioRecorder?.cancelRecording()
        audioRecorder = null
        _uiState.value = _uiState.value.copy(isRecording = false, isRecordingPaused = false, recordingDuration = 0)
    }

    /**
     * The timer keeps running while paused and only updates the duration.
     */
    fun pauseRecording() {
        audioRecorder?.pauseRecording()
        _uiState.value = _uiState.value.copy(isRecordingPaused = true)
    }

    fun resumeRecording() {
        audioRecorder?.resumeRecording()
        _uiState.value = _uiState.value.copy(isRecordingPaused = false)
    }

    // --- Group Management ---
    fun renameGroup(newName: String) {
        // Any exception gives a fixed error message. After the call returns, the header name is
        // reloaded from the conversation list so the new name shows.
        viewModelScope.launch {
            try {
                val authHeader = chatRepository.getAuthHeader()
                apiService.manageGroup(authHeader, mapOf("conversationId" to conversationId, "action" to "rename", "name" to newName))
                loadFriendName()
            } catch (e: Exception) { _uiState.value = _uiState.value.copy(error = "שגיאת תקשורת, נסה שוב") }
        }
    }

    fun addMemberToGroup(targetUserId: String) {
        viewModelScope.launch {
            try {
                val authHeader = chatRepository.getAuthHeader()
                apiService.manageGroup(authHeader, mapOf("conversationId" to conversationId, "action" to "add_member", "targetUserId" to targetUserId))
                // Membership changes reload conversation status so participants and otherUserId
                // match the server.
                loadConversationStatus()
            } catch (e: Exception) { _uiState.value = _uiState.value.copy(error = "שגיאת תקשורת, נסה שוב") }
        }
    }

    fun removeMemberFromGroup(targetUserId: String) {
        viewModelScope.launch {
            try {
                val authHeader = chatRepository.getAuthHeader()
                apiService.manageGroup(authHeader, mapOf("conversationId" to conversationId, "action" to "remove_member", "targetUserId" to targetUserId))
                // Same pattern as adding: a fixed error message on exception, otherwise a status
                // reload.
                loadConversationStatus()
            } catch (e: Exception) { _uiState.value = _uiState.value.copy(error = "שגיאת תקשורת, נסה שוב") }
        }
    }

    /**
     * Gets the current device location, formats a Google Maps or Waze link,
     * and sends it as a regular TEXT message in the current conversation.
     *
     * @param context Android context (used for LocationManager + ContextCompat permission check)
     * @param app "waze" for Waze, anything else for Google Maps
     */
    @SuppressLint("MissingPermission")
    fun sendLocationLink(context: Context, app: String) {
        viewModelScope.launch {
            try {
                val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

                // This explicit check is why the MissingPermission lint warning is suppressed on
                // the method.
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                    _uiState.value = _uiState.value.copy(error = "נדרשת הרשאת מיקום")
                    return@launch
                }

                // Use the last known position: the GPS fix first, then the network fix.
                val location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
                    ?: locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)

                // When neither provider has a cached fix, a fixed error is shown; no fresh
                // location request is made.
                if (location == null) {
                    _uiState.value = _uiState.value.copy(error = "לא ניתן לקבל מיקום")
                    return@launch
                }

                val lat = location.latitude
                val lng = location.longitude
                // Coordinates are inserted using Double's default string form.
                val link = if (app == "waze") "https://waze.com/ul?ll=$lat,$lng&navigate=yes" else "https://maps.google.com/?q=$lat,$lng"
                val appName = if (app == "waze") "Waze" else "Google Maps"
                // Goes through sendMessage, which launches its own coroutine, so a send failure
                // lands in error rather than in the catch below.
                sendMessage("📍 מיקום נוכחי ($appName)\n$link")
            } catch (e: Exception) {
                _uiState.value = _uiState.value.copy(error = "שגיאה בקבלת מיקום")
            }
        }
    }

    /**
     * urgent=true also tags the message with specialType "urgent_message". Unlike
     * sendMessageWithReply, no reply id is sent, and state is written only when the message was
     * new.
     */
    fun sendMessage(content: String, linkTitle: String? = null, linkDescription: String? = null, linkImage: String? = null, linkUrl: String? = null, urgent: Boolean = false) {
        if (content.isBlank()) return

        viewModelScope.launch {
            chatRepository.sendMessage(
                conversationId, content, "TEXT",
                replyToId = null,
                linkTitle = linkTitle,
                linkDescription = linkDescription,
                linkImage = linkImage,
                linkUrl = linkUrl,
                specialType = if (urgent) "urgent_message" else null,
                urgent = urgent
            ).onSuccess { sentMsg ->
                val currentMessages = _uiState.value.messages.toMutableList()
                if (!currentMessages.any { it.id == sentMsg.id }) {
                    currentMessages.add(sentMsg)
                    _uiState.value = _uiState.value.copy(messages = currentMessages)
                }
            }.onFailure { error ->
                _uiState.value = _uiState.value.copy(error = error.message)
            }
        }
    }

    /**
     * Sends TEXT with a special type plus an optional unlock time and extra data; a failure
     * changes no state.
     */
    fun sendSpecialMessage(content: String, specialType: String, unlockAt: Long? = null, specialData: Map<String, Any>? = null) {
        if (content.isBlank()) return
        viewModelScope.launch {
            chatRepository.sendMessage(
                conversationId = conversationId,
                content = content,
                type = "TEXT",
                replyToId = null,
                linkTitle = null,
                linkDescription = null,
                linkImage = null,
                linkUrl = null,
                unlockAt = unlockAt,
                specialType = specialType,
                specialData = specialData
            ).onSuccess { sentMsg ->
                val currentMessages = _uiState.value.messages.toMutableList()
                if (!currentMessages.any { it.id == sentMsg.id }) {
                    currentMessages.add(sentMsg)
                    _uiState.value = _uiState.value.copy(messages = currentMessages)
                }
            }
        }
    }

    /**
     * Uploads, then sends the media URL as content. The type is VIDEO for a video/ MIME type and
     * IMAGE for anything else, including an unknown type. An upload failure ends the call with no
     * state change.
     */
    fun sendSpecialMediaMessage(context: Context, uri: Uri, specialType: String, unlockAt: Long? = null, specialData: Map<String, Any>? = null) {
        viewModelScope.launch {
            val uploadResult = chatRepository.uploadFile(conversationId, context, uri)
            val fileId = uploadResult.getOrNull() ?: return@launch
            val content = "${com.solritro.signal.data.remote.ApiClient.BASE_URL}messages/media.php?file_id=$fileId"
            val mimeType = context.contentResolver.getType(uri) ?: ""
            val type = if (mimeType.startsWith("video/")) "VIDEO" else "IMAGE"
            
            chatRepository.sendMessage(
                conversationId = conversationId,
                content = content,
                type = type,
                replyToId = null,
                linkTitle = null,
                linkDescription = null,
                linkImage = null,
                linkUrl = null,
                unlockAt = unlockAt,
                specialType = specialType,
                specialData = specialData
            ).onSuccess { sentMsg ->
                val currentMessages = _uiState.value.messages.toMutableList()
                if (!currentMessages.any { it.id == sentMsg.id }) {
                    currentMessages.add(sentMsg)
                    _uiState.value = _uiState.value.copy(messages = currentMessages)
                }
            }
        }
    }

    /**
     * Sends fileId itself as the content, without building a media URL, then reloads on success.
     */
    fun sendMediaMessage(fileId: String, type: String, fileName: String) {
        viewModelScope.launch {
            chatRepository.sendMessage(conversationId, fileId, type).onSuccess {
                loadMessages()
            }
        }
    }

    /**
     * Sends content and type to another conversation through forwardMessage; exceptions are
     * swallowed and state is untouched.
     */
    fun forwardMessage(targetConvId: String, content: String, type: String) {
        viewModelScope.launch {
            try {
                chatRepository.getAuthHeader()
                chatRepository.forwardMessage(mapOf(
                    "targetConversationId" to targetConvId,
                    "content" to content,
                    "type" to type
                ))
            } catch (e: Exception) { /* Silent */ }
        }
    }

    /**
     * Image and video messages carry only the URL; other types carry "name|url", where name is the
     * URI's last path segment or "file". Example: a document ending in report.pdf gives
     * "report.pdf|<url>".
     */
    fun uploadAndSend(context: Context, uri: Uri, type: String) {
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isLoading = true)

            val uploadResult = chatRepository.uploadFile(conversationId, context, uri)

            uploadResult.onSuccess { fileId ->
                // Clean download URL, no auth params
                val cleanUrl = "${com.solritro.signal.data.remote.ApiClient.BASE_URL}messages/media.php?file_id=$fileId"
                val fileName = uri.lastPathSegment ?: "file"
                val content = if (type == "IMAGE" || type == "VIDEO") cleanUrl else "$fileName|$cleanUrl"

                val sendResult = chatRepository.sendMessage(conversationId, content, type)
                if (sendResult.isSuccess) {
                    loadMessages()
                }
            }.onFailure { error ->
                _uiState.value = _uiState.value.copy(error = error.message)
            }

            _uiState.value = _uiState.value.copy(isLoading = false)
        }
    }
    /**
     * onDone runs only when the response is HTTP-successful and its body reports success. Any
     * other response, short of an exception, reports nothing.
     */
    fun deleteConversation(context: Context, deleteMedia: Boolean, onDone: () -> Unit) {
        viewModelScope.launch {
            try {
                val authHeader = chatRepository.getAuthHeader()
                val response = apiService.deleteConversation(
                    authHeader,
                    mapOf("conversationId" to conversationId, "deleteMedia" to deleteMedia)
                )
                if (response.isSuccessful && response.body()?.success == true) {
                    // Delete local files if requested
                    if (deleteMedia) {
                        // Only URLs with a file_id query parameter are matched; the rest are
                        // skipped by continue.
                        val urls = response.body()?.receivedMediaUrls ?: emptyList()
                        for (url in urls) {
                            try {
                                val uri = Uri.parse(url)
                                val fileId = uri.getQueryParameter("file_id") ?: continue
                                // Try to delete from MediaStore
                                val resolver = context.contentResolver
                                // Scans every row of both the image and the video collections, so
                                // the cost grows with the device's media library.
                                for (queryUri in listOf(
                                    android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                    android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                                )) {
                                    val cursor = resolver.query(queryUri,
                                        arrayOf(android.provider.MediaStore.MediaColumns._ID, android.provider.MediaStore.MediaColumns.DISPLAY_NAME),
                                        null, null, null)
                                    cursor?.use { c ->
                                        while (c.moveToNext()) {
                                            val name = c.getString(1) ?: ""
                                            // Only the image or video named by the file id
                                            // (any extension) is deleted.
                                            if (name.substringBeforeLast('.') == fileId) {
                                                val id = c.getLong(0)
                                                try {
                                                    // Each delete and each URL is wrapped on its own, so
                                                    // one failure does not stop the rest of the scan.
                                                    resolver.delete(android.content.ContentUris.withAppendedId(queryUri, id), null, null)
                                                } catch (_: Exception) {}
                                            }
                                        }
                                    }
                                }
                            } catch (_: Exception) {}
                        }
                    }
                    // Runs after the local cleanup, whether or not any file matched.
                    onDone()
                }
            } catch (e: Exception) {
                _uiState.value = _uiState.value.copy(error = "שגיאת תקשורת, נסה שוב")
            }
        }
    }

    /**
     * muteUntil and hideBadge go to the server unchanged; errors are ignored and nothing is stored
     * locally.
     */
    fun muteConversation(muteUntil: Long, hideBadge: Boolean) {
        viewModelScope.launch {
            try {
                val authHeader = chatRepository.getAuthHeader()
                apiService.muteConversation(
                    authHeader,
                    mapOf(
                        "conversationId" to conversationId,
                        "muteUntil" to muteUntil,
                        "hideBadge" to hideBadge
                    )
                )
            } catch (e: Exception) {
                // Silent
            }
        }
    }

    /**
     * A ToneGenerator on the notification stream at volume 40 plays a 150 ms acknowledgment tone.
     * Release happens in a separate coroutine so the poll loop is not held up.
     */
    private fun playIncomingMessageTone() {
        try {
            val tone = android.media.ToneGenerator(android.media.AudioManager.STREAM_NOTIFICATION, 40)
            tone.startTone(android.media.ToneGenerator.TONE_PROP_ACK, 150)
            viewModelScope.launch {
                // Release the generator once the tone has played
                releaseToneAfterDelay(tone)
            }
        } catch (_: Exception) {}
    }

    /**
     * These are declared after the init block, so their null initializers run after it; init does
     * not touch them.
     */
    private var audioRecorder: AudioRecorderManager? = null
    private var recordingTimerJob: kotlinx.coroutines.Job? = null
}
