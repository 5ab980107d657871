package com.solritro.signal.ui.screens.chat

import androidx.compose.runtime.Composer

class ChatDetailScreenKtExternalSyntheticLambda105(
    @JvmField val chatId: String,
    @JvmField val onBack: () -> Unit,
    @JvmField val viewModel: ChatDetailViewModel,
    @JvmField val changedFlags: Int,
    @JvmField val defaultFlags: Int
) : (Any?, Any?) -> Any? {

    override fun invoke(composer: Any?, changed: Any?): Any? {
        // The casts throw ClassCastException if the caller passes anything but a Composer and an
        // Int; the captured flags are forwarded unchanged.
        return restartChatDetailScreen(chatId, onBack, viewModel, changedFlags, defaultFlags, composer as Composer, changed as Int)
    }
}
