/*
 * Decides where an opened chat message is shown by writing it into fullScreenMedia or
 * viewOnceMedia, or leaves both unchanged when opening isn't allowed. It reads the current user
 * from uiState and already-viewed ids from viewedOnceIds, but never writes viewedOnceIds itself.
 */
package com.solritro.signal.ui.screens.chat

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.solritro.signal.data.model.ChatMessage
import com.solritro.signal.data.model.MessageType

internal class MessageOpenAction(
    val message: ChatMessage,
    val viewedOnceIds: MutableState<Set<String>>,
    val uiState: State<ChatDetailUiState>,
    val fullScreenMedia: MutableState<ChatMessage?>,
    val viewOnceMedia: MutableState<ChatMessage?>
) : () -> Unit {

    override fun invoke() {
        if (message.specialType == "slow_reveal") {
            val number = message.specialData?.get("durationMinutes") as? Number
            // A missing or non-numeric durationMinutes falls back to 5; for example, 2 gives 2 *
            // 60000 = 120000 ms.
            val totalDuration = (number?.toInt() ?: 5) * 60000L
            val elapsed = System.currentTimeMillis() - message.timestamp
            // The sender can always open it; others only once the whole duration has passed since
            // the timestamp.
            if (message.senderId == uiState.value.currentUserId || elapsed >= totalDuration) {
                fullScreenMedia.value = message
            }
        } else if (message.type == MessageType.IMAGE) {
            val isViewOnce = isViewOnceImage(message.content) || message.content == "VIEW_ONCE_OPENED"
            if (!isViewOnce || message.senderId == uiState.value.currentUserId) {
                if (!isViewOnce) {
                    fullScreenMedia.value = message
                }
            } else if (!viewedOnceIds.value.contains(message.id) && message.content != "VIEW_ONCE_OPENED") {
                viewOnceMedia.value = message
            }
        } else if (message.type == MessageType.VIDEO) {
            fullScreenMedia.value = message
        } else if (message.type == MessageType.FILE) {
            fullScreenMedia.value = message
        }
    }
}
