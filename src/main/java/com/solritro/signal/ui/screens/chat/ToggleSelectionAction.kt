/*
 * Flips one message in or out of the selection, and does nothing when selection mode is off.
 */
package com.solritro.signal.ui.screens.chat

import androidx.compose.runtime.MutableState
import com.solritro.signal.data.model.ChatMessage

internal class ToggleSelectionAction(
    val isSelectionMode: Boolean,
    val message: ChatMessage,
    val selectedMessages: MutableState<Set<String>>,
    val quickReactMessageId: MutableState<String?>
) : () -> Unit {

    override fun invoke() {
        if (isSelectionMode) {
            val currentSelection = getSelectedMessages(selectedMessages)
            val newSelection = if (currentSelection.contains(message.id)) currentSelection - message.id else currentSelection + message.id
            setSelectedMessages(selectedMessages, newSelection)
            // The quick-react target is cleared unless exactly one message stays selected, for
            // example after going from 1 to 2 or to 0; at one it is left as it was.
            if (newSelection.size != 1) {
                setQuickReactMessageId(quickReactMessageId, null)
            }
        }
    }
}
