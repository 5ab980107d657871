/*
 * Binds one conversation to a click callback so it can be passed around as a no-argument function.
 */
package com.solritro.signal.ui.screens.chat

import com.solritro.signal.data.model.ChatConversation

// Opens the chat of the given conversation.
internal class OpenChatAction(
    private val onChatClick: Function1<String, Unit>,
    private val conversation: ChatConversation
) : Function0<Unit> {
    override fun invoke() {
        // Only the conversation's id reaches the callback, read when invoked.
        this.onChatClick.invoke(this.conversation.id)
    }
}
