/*
 * Checkbox handler that toggles one friend's id in the shared selection set, capped at
 * maxParticipants.
 */
package com.solritro.signal.ui.screens.chat

import androidx.compose.runtime.MutableState
import com.solritro.signal.data.model.Friend

class FriendCheckedChange(
    private val selected: Boolean,
    private val friend: Friend,
    private val maxParticipants: Int,
    private val selectedIds: MutableState<Set<String>>
) : (Boolean) -> Unit {
    /**
     * Ignores the passed checked value and acts on the captured selected flag.
     */
    override fun invoke(it: Boolean) {
        if (selected) {
            selectedIds.value = selectedIds.value - friend.friendUserId
        } else if (selectedIds.value.size < maxParticipants) {
            selectedIds.value = selectedIds.value + friend.friendUserId
        }
    }
}
