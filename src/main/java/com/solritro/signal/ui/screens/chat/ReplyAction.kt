/*
 * Marks its message as the one being replied to via setReplyTo.
 */
package com.solritro.signal.ui.screens.chat

import com.solritro.signal.data.model.ChatMessage

internal class ReplyAction(
    val viewModel: ChatDetailViewModel,
    val message: ChatMessage
) : () -> Unit {

    override fun invoke() {
        viewModel.setReplyTo(message)
    }
}
