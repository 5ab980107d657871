/*
 * Shows a dialog where the user picks non-pending friends and a voice or video mode, then starts a
 * conference with them. Three remembered states drive it: the set of picked friendUserIds, the
 * mode string, and a flag that is true while the start runs. The row and checkbox handlers get the
 * shared selection state to edit. The confirm button hands a snapshot of the selection to
 * startConferenceCall inside a coroutine, and the dialog closes itself once that call returns.
 * While the flag is set, both dismiss paths are blocked and the confirm button shows a spinner.
 */
package com.solritro.signal.ui.screens.chat

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solritro.signal.call.CallAvatar
import com.solritro.signal.data.model.Friend
import com.solritro.signal.ui.theme.Primary
import kotlinx.coroutines.launch

/** Friends picked for one conference, besides the one who starts it. */
private const val MAX_CONFERENCE_PARTICIPANTS = 7

/**
 * Picks friends and voice or video for a conference call, then starts it with
 * [startConferenceCall]; closes when the start is done.
 */
@Composable
fun ConferencePicker(viewModel: ChatDetailViewModel, friends: List<Friend>, onDismiss: () -> Unit) {
    val context = LocalContext.current
    // This scope is tied to this composition, so the start coroutine is cancelled if the dialog
    // leaves the screen before the call ends.
    val scope = rememberCoroutineScope()
    // Holds friendUserId values, not Friend.id: the list below keys rows by id but tests
    // membership by friendUserId.
    val selectedIds: MutableState<Set<String>> = remember { mutableStateOf(emptySet()) }
    // In this file only the two chips write here, with "voice" or "video". The state object itself
    // is passed on, so readers see the mode as it is when they read it.
    val conferenceTypeState: MutableState<String> = remember { mutableStateOf("voice") }
    // Set just before the start coroutine launches and cleared after the call returns; it gates
    // dismissal, the confirm button and its spinner.
    val isStarting = remember { mutableStateOf(false) }
    // Pending friends are left out of the picker. This is recomputed from the friends argument on
    // every recomposition.
    val candidates = friends.filter { !it.isPending }

    // Back and outside taps do nothing while a start is in progress, so the dialog stays until the
    // call finishes.
    AlertDialog(
        onDismissRequest = { if (!isStarting.value) onDismiss() },
        title = { Text("שיחת ועידה") },
        text = {
            Column {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    FilterChip(
                        selected = conferenceTypeState.value == "voice",
                        onClick = { conferenceTypeState.value = "voice" },
                        label = { Text("קולית") }
                    )
                    FilterChip(
                        selected = conferenceTypeState.value == "video",
                        onClick = { conferenceTypeState.value = "video" },
                        label = { Text("וידאו") }
                    )
                }
                Spacer(Modifier.size(8.dp))
                // Taken when friends is empty or when every friend in it is pending.
                if (candidates.isEmpty()) {
                    Text("אין חברים לבחירה")
                } else {
                    // The height cap keeps a long friend list scrolling inside the dialog instead
                    // of pushing the buttons away.
                    LazyColumn(Modifier.heightIn(max = 360.dp)) {
                        // Keying by id keeps each row bound to its friend when the list changes
                        // order.
                        items(candidates, key = { it.id }) { friend ->
                            val selected = friend.friendUserId in selectedIds.value
                            // selected is read in this composition and passed with the friend, the
                            // cap and the shared state. The row tap and the checkbox therefore get
                            // the same inputs.
                            Row(
                                Modifier
                                    .fillMaxWidth()
                                    .clickable(
                                        onClick = ToggleFriendSelection(
                                            selected, friend, MAX_CONFERENCE_PARTICIPANTS, context, selectedIds
                                        )
                                    )
                                    .padding(vertical = 4.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Checkbox(
                                    checked = selected,
                                    onCheckedChange = FriendCheckedChange(
                                        selected, friend, MAX_CONFERENCE_PARTICIPANTS, selectedIds
                                    ),
                                    colors = CheckboxDefaults.colors(checkedColor = Primary)
                                )
                                // A null avatarUrl is passed on as an empty string.
                                CallAvatar(friend.avatarUrl ?: "", friend.displayName, 36.dp)
                                Spacer(Modifier.width(12.dp))
                                Text(friend.displayName, fontSize = 16.sp)
                            }
                        }
                    }
                }
            }
        },
        confirmButton = {
            Button(
                enabled = selectedIds.value.isNotEmpty() && !isStarting.value,
                colors = ButtonDefaults.buttonColors(containerColor = Primary),
                onClick = {
                    isStarting.value = true
                    scope.launch {
                        // The selection is copied to a list at this point, so taps made during the
                        // call do not change what is sent. The mode is passed as its state object,
                        // not as its value.
                        startConferenceCall(viewModel, selectedIds.value.toList(), context, conferenceTypeState)
                        // Reached only if the call returns without throwing; the flag is cleared
                        // first, and then the dialog is closed.
                        isStarting.value = false
                        onDismiss()
                    }
                }
            ) {
                // The spinner replaces the label for as long as the start runs.
                if (isStarting.value) {
                    CircularProgressIndicator(Modifier.size(20.dp), color = Color.White, strokeWidth = 2.dp)
                } else {
                    ConferenceButtonLabel(conferenceTypeState, selectedIds)
                }
            }
        },
        dismissButton = {
            TextButton(enabled = !isStarting.value, onClick = onDismiss) { Text("ביטול") }
        }
    )
}
