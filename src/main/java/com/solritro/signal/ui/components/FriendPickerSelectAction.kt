/*
 * Binds one friend to a selection callback as a no-argument action.
 */
package com.solritro.signal.ui.components

import com.solritro.signal.data.model.Friend

internal class FriendPickerSelectAction(
    private val onFriendSelected: (Friend) -> Unit,
    private val friend: Friend,
) : () -> Unit {
  override fun invoke() {
    onFriendSelected(friend)
  }
}
