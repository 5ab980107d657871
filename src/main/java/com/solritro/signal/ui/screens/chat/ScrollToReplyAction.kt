/*
 * Scrolls the chat list to the message a reply points at and highlights it for four seconds
 * through the shared highlightMessageId state.
 */
package com.solritro.signal.ui.screens.chat

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import com.solritro.signal.data.model.ChatMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class ScrollToReplyAction(
    val messages: List<ChatMessage>,
    val scope: CoroutineScope,
    val listState: LazyListState,
    val highlightMessageId: MutableState<String?>
) : (String) -> Unit {

    override fun invoke(replyId: String) {
        // Searching the reversed list makes index 0 the last message, so with 10 messages position
        // 7 maps to 2; an unknown id gives -1 and nothing happens.
        val targetIndex = messages.reversed().indexOfFirst { it.id == replyId }
        if (targetIndex >= 0) {
            // Scroll the replied-to message into the upper third of the viewport and highlight it briefly.
            scope.launch {
                val viewportHeight = listState.layoutInfo.viewportSize.height
                listState.animateScrollToItem(targetIndex, -(viewportHeight / 3))
                // The highlight is set only after the scroll animation finishes.
                highlightMessageId.value = replyId
                delay(4000L)
                highlightMessageId.value = null
            }
        }
    }
}
