/*
 * Click handler that replaces the shared selection set, adding the friend's id when selected is
 * false and removing it when true.
 */
package com.solritro.signal.ui.components

import androidx.compose.runtime.MutableState
import com.solritro.signal.data.model.Friend

internal class FriendSelectClickAction(
    private val selected: Boolean,
    private val friend: Friend,
    private val selectedIds: MutableState<Set<String>>
) : () -> Unit {
    override fun invoke() {
        // Example: with {a, b}, friend b and selected true, the result is {a}. Adding an id that
        // is already present leaves the set as it was.
        selectedIds.value = if (selected) {
            selectedIds.value - friend.friendUserId
        } else {
            selectedIds.value + friend.friendUserId
        }
    }
}
