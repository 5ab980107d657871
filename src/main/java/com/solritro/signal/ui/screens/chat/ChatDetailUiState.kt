/*
 * Holds an immutable snapshot of what a chat screen displays: messages, the other participant or
 * group, drafts such as replies, edits and pending media, and voice-recording progress.
 */
package com.solritro.signal.ui.screens.chat

import android.net.Uri
import com.solritro.signal.data.model.ChatMessage
import com.solritro.signal.data.model.Friend

/**
 * Every field has a default, so a no-argument instance is an empty, non-loading state in which
 * isAccepted is already true. Being a data class, it is changed by copy() with only the altered
 * fields.
 */
data class ChatDetailUiState(
    val messages: List<ChatMessage> = emptyList(),
    val friends: List<Friend> = emptyList(),
    val isLoading: Boolean = false,
    val error: String? = null,
    val currentUserId: String = "",
    val friendName: String = "",
    val friendAvatarUrl: String? = null,
    val isAccepted: Boolean = true,
    val otherUserId: String = "",
    val isOtherTyping: Boolean = false,
    val isOtherVerified: Boolean = false,
    val isGroup: Boolean = false,
    val participants: List<String> = emptyList(),
    val replyToMessage: ChatMessage? = null,
    val editingMessage: ChatMessage? = null,
    val pendingImageUri: Uri? = null,
    val pendingImageCaption: String = "",
    val pendingImageViewOnce: Boolean = false,
    val pendingVideoUri: Uri? = null,
    val isRecording: Boolean = false,
    val isRecordingPaused: Boolean = false,
    val recordingDuration: Long = 0L,
    val recordingAmplitudes: List<Float> = emptyList()
)
