package com.solritro.signal.ui.screens.chat

import androidx.compose.runtime.Composer

// Restart lambda that re-invokes the chat list content with its captured arguments.
class ChatListScreenExternalLambda29(
    val flag: Boolean,
    val firstText: String,
    val secondText: String,
    val action1: Function0<Unit>,
    val action2: Function0<Unit>,
    val action3: Function0<Unit>,
    val action4: Function0<Unit>,
    val action5: Function0<Unit>,
    val action6: Function0<Unit>,
    val action7: Function0<Unit>,
    val changed: Int,
    val defaults: Int,
) : Function2<Composer, Int, Unit> {

    /**
     * Passes every captured argument back in constructor order, then the new composer and flags,
     * so the content is redrawn with the same inputs as the first call.
     */
    override fun invoke(composer: Composer, composerFlags: Int): Unit {
        return chatListScreenContent(
            flag,
            firstText,
            secondText,
            action1,
            action2,
            action3,
            action4,
            action5,
            action6,
            action7,
            changed,
            defaults,
            composer,
            composerFlags
        )
    }
}
