/*
 * Checkbox-change handler with the same effect as the click action: the selected flag captured at
 * construction, not the checked argument, decides whether the friend's id is removed or added.
 */
package com.solritro.signal.ui.components

import androidx.compose.runtime.MutableState
import com.solritro.signal.data.model.Friend

internal class FriendSelectToggleAction(
    private val selected: Boolean,
    private val friend: Friend,
    private val selectedIds: MutableState<Set<String>>
) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        selectedIds.value = if (selected) {
            selectedIds.value - friend.friendUserId
        } else {
            selectedIds.value + friend.friendUserId
        }
    }
}
