/*
 * Sends an emoji reaction for one message through the view model, then clears the quick-react
 * target and empties the selection.
 */
package com.solritro.signal.ui.screens.chat

import androidx.compose.runtime.MutableState
import com.solritro.signal.data.model.ChatMessage

internal class ReactAction(
    val viewModel: ChatDetailViewModel,
    val message: ChatMessage,
    val quickReactMessageId: MutableState<String?>,
    val selectedMessages: MutableState<Set<String>>
) : (String) -> Unit {

    override fun invoke(emoji: String) {
        viewModel.reactToMessage(message.id, emoji)
        setQuickReactMessageId(quickReactMessageId, null)
        setSelectedMessages(selectedMessages, emptySet())
    }
}
