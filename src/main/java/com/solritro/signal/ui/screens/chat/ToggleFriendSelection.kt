/*
 * Click handler that toggles one friend's id in the shared selection set and, at the
 * maxParticipants cap, shows a Hebrew toast stating the limit.
 */
package com.solritro.signal.ui.screens.chat

import android.content.Context
import androidx.compose.runtime.MutableState
import com.solritro.signal.data.model.Friend

class ToggleFriendSelection(
    private val selected: Boolean,
    private val friend: Friend,
    private val maxParticipants: Int,
    private val context: Context,
    private val selectedIds: MutableState<Set<String>>
) : () -> Unit {
    override fun invoke() {
        if (selected) {
            selectedIds.value = selectedIds.value - friend.friendUserId
        } else if (selectedIds.value.size < maxParticipants) {
            selectedIds.value = selectedIds.value + friend.friendUserId
        } else {
            android.widget.Toast.makeText(
                context,
                "מקסימום $maxParticipants משתתפים",
                android.widget.Toast.LENGTH_SHORT
            ).show()
        }
    }
}
