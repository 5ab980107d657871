/*
 * A no-argument callback that toggles a message id in shared state.
 */
package com.solritro.signal.ui.screens.chat

import androidx.compose.runtime.MutableState
import com.solritro.signal.data.model.ChatMessage

internal class QuickReactToggle(
    private val message: ChatMessage,
    private val state: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // A matching id clears the state; otherwise this message's id replaces it.
        state.value = if (state.value == message.id) null else message.id
    }
}
