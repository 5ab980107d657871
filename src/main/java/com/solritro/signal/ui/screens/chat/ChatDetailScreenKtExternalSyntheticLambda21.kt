package com.solritro.signal.ui.screens.chat

import androidx.compose.runtime.Composer
import com.solritro.signal.data.model.ChatMessage

class ChatDetailScreenKtExternalSyntheticLambda21(
    @JvmField val message: ChatMessage,
    @JvmField val currentUserId: String,
    @JvmField val messages: List<ChatMessage>,
    @JvmField val isSelected: Boolean,
    @JvmField val onMediaClick: () -> Unit,
    @JvmField val onLongPress: () -> Unit,
    @JvmField val onClick: () -> Unit,
    @JvmField val isSelectionMode: Boolean,
    @JvmField val isHighlighted: Boolean,
    @JvmField val onReply: () -> Unit,
    @JvmField val onReplyClick: (String) -> Unit,
    @JvmField val onReact: (String) -> Unit,
    @JvmField val showQuickReactions: Boolean,
    @JvmField val onDismissReactions: () -> Unit,
    @JvmField val onMoreReactions: () -> Unit,
    @JvmField val viewedOnceIds: Set<String>,
    @JvmField val changedFlags: Int,
    @JvmField val changedFlagsHigh: Int,
    @JvmField val defaultFlags: Int
) : (Any?, Any?) -> Any? {

    override fun invoke(composer: Any?, changed: Any?): Any? {
        // Many parameters share a type (the Boolean flags, the () -> Unit and (String) -> Unit
        // callbacks), so a reordering against restartMessageItem compiles silently. Keep this call
        // aligned with the constructor, field for field.
        return restartMessageItem(
            message, currentUserId, messages, isSelected, onMediaClick, onLongPress, onClick, isSelectionMode,
            isHighlighted, onReply, onReplyClick, onReact, showQuickReactions, onDismissReactions, onMoreReactions,
            viewedOnceIds, changedFlags, changedFlagsHigh, defaultFlags, composer as Composer, changed as Int
        )
    }
}
