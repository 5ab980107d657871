/*
 * A no-argument callback that records its message as the current menu target in shared Compose
 * state.
 */
package com.solritro.signal.ui.screens.chat

import androidx.compose.runtime.MutableState
import com.solritro.signal.data.model.ChatMessage

internal class MessageMenuOpen(
    private val message: ChatMessage,
    private val menuTarget: MutableState<ChatMessage?>,
) : () -> Unit {
    override fun invoke() {
        menuTarget.value = message
    }
}
