package com.solritro.signal.ui.screens.chat

import androidx.compose.runtime.Composer

class ChatDetailScreenKtExternalSyntheticLambda83(
    @JvmField val title: String,
    @JvmField val subtitle: String,
    @JvmField val avatarUrl: String,
    @JvmField val isOnline: Boolean,
    @JvmField val isTyping: Boolean,
    @JvmField val isVerified: Boolean,
    @JvmField val onBack: () -> Unit,
    @JvmField val onProfileClick: () -> Unit,
    @JvmField val onSearch: (String) -> Unit,
    @JvmField val onCall: () -> Unit,
    @JvmField val onVideoCall: () -> Unit,
    @JvmField val onMenuClick: () -> Unit,
    @JvmField val changedFlags: Int,
    @JvmField val changedFlagsHigh: Int,
    @JvmField val defaultFlags: Int
) : (Any?, Any?) -> Any? {

    override fun invoke(composer: Any?, changed: Any?): Any? {
        // title, subtitle and avatarUrl are all Strings and five callbacks are () -> Unit, so
        // reordering them here compiles but shows the wrong text or misroutes taps.
        return restartTopBar(
            title, subtitle, avatarUrl, isOnline, isTyping, isVerified, onBack, onProfileClick, onSearch, onCall,
            onVideoCall, onMenuClick, changedFlags, changedFlagsHigh, defaultFlags, composer as Composer, changed as Int
        )
    }
}
