package com.solritro.signal.ui.screens.chat

import androidx.compose.runtime.Composer

class ChatDetailScreenKtExternalSyntheticLambda163(
    @JvmField val text: String,
    @JvmField val onTextChange: (String) -> Unit,
    @JvmField val onOption1: () -> Unit,
    @JvmField val onOption2: () -> Unit,
    @JvmField val onOption3: () -> Unit,
    @JvmField val onOption4: () -> Unit,
    @JvmField val onOption5: () -> Unit,
    @JvmField val onOption6: () -> Unit,
    @JvmField val onOption7: () -> Unit,
    @JvmField val onOption8: () -> Unit,
    @JvmField val onOption9: () -> Unit,
    @JvmField val onOption10: () -> Unit,
    @JvmField val onOption11: () -> Unit,
    @JvmField val onOption12: () -> Unit,
    @JvmField val onOption13: () -> Unit,
    @JvmField val onOption14: () -> Unit,
    @JvmField val onOption15: () -> Unit,
    @JvmField val changedFlags: Int,
    @JvmField val changedFlagsHigh: Int,
    @JvmField val defaultFlags: Int
) : (Any?, Any?) -> Any? {

    override fun invoke(composer: Any?, changed: Any?): Any? {
        // Fifteen option callbacks share one type, so an order mismatch with restartOptionsMenu
        // still compiles but wires taps to the wrong action; keep this list aligned with the
        // constructor.
        return restartOptionsMenu(
            text, onTextChange, onOption1, onOption2, onOption3, onOption4, onOption5, onOption6, onOption7,
            onOption8, onOption9, onOption10, onOption11, onOption12, onOption13, onOption14, onOption15,
            changedFlags, changedFlagsHigh, defaultFlags, composer as Composer, changed as Int
        )
    }
}
