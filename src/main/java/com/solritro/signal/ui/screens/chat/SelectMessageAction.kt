/*
 * Starts a selection from one message by adding its id to the selected set and making it the
 * quick-react target.
 */
package com.solritro.signal.ui.screens.chat

import androidx.compose.runtime.MutableState
import com.solritro.signal.data.model.ChatMessage

internal class SelectMessageAction(
    val message: ChatMessage,
    val selectedMessages: MutableState<Set<String>>,
    val quickReactMessageId: MutableState<String?>
) : () -> Unit {

    override fun invoke() {
        // Set addition leaves the set unchanged if the id is already selected.
        setSelectedMessages(selectedMessages, getSelectedMessages(selectedMessages) + message.id)
        setQuickReactMessageId(quickReactMessageId, message.id)
    }
}
