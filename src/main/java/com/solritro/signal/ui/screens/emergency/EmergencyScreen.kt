package com.solritro.signal.ui.screens.emergency

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.FlashlightOn
import androidx.compose.material.icons.filled.NotificationsActive
import androidx.compose.material.icons.filled.Smartphone
import androidx.compose.material.icons.filled.Vibration
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.hilt.navigation.compose.hiltViewModel
import com.solritro.signal.R
import com.solritro.signal.data.model.Friend
import com.solritro.signal.ui.theme.Background
import com.solritro.signal.ui.theme.Error
import com.solritro.signal.ui.theme.ErrorContainer
import com.solritro.signal.ui.theme.OnErrorContainer
import com.solritro.signal.ui.theme.OnSurface
import com.solritro.signal.ui.theme.OnSurfaceVariant
import com.solritro.signal.ui.theme.Primary
import com.solritro.signal.ui.theme.PrimaryContainer
import com.solritro.signal.ui.theme.Secondary
import com.solritro.signal.ui.theme.SecondaryContainer
import com.solritro.signal.ui.theme.SurfaceContainerLow
import com.solritro.signal.ui.theme.Tertiary
import com.solritro.signal.ui.theme.TertiaryContainer

@Composable
fun EmergencyScreen() {
    val viewModel: EmergencyViewModel = hiltViewModel()
    // Each new state emitted by the view model recomposes the whole screen.
    val uiState by viewModel.uiState.collectAsState()
    val context = LocalContext.current
    // friendUserIds of the friends chosen for SOS, and the one friend a quick signal goes to.
    var sosFriendIds by remember { mutableStateOf(setOf<String>()) }
    // Set by the chips and never cleared in this screen. Tapping the chip that is already selected
    // keeps it selected.
    var signalFriendId by remember { mutableStateOf<String?>(null) }
    // Pending friends are hidden from both the SOS list and the signal chips.
    val friends = uiState.friends.filter { !it.isPending }

    // Runs when the permission dialog returns. It reads sosFriendIds at that moment. If the user
    // denied, or the selection has become empty in the meantime, SOS is not started and the error
    // set before the request stays shown.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted && sosFriendIds.isNotEmpty()) viewModel.startSOS(sosFriendIds.toList(), context)
    }

    // Five tiles. The last argument is the signal type string that a tile passes to
    // sendSignalToFriend.
    val quickActions = listOf(
        QuickAction(stringResource(R.string.ring), Icons.Filled.NotificationsActive, Primary, "RING"),
        QuickAction("רטט", Icons.Filled.Vibration, PrimaryContainer, "VIBRATE"),
        QuickAction(stringResource(R.string.flash_screen), Icons.Filled.Smartphone, Secondary, "FLASH_SCREEN"),
        QuickAction("פנס", Icons.Filled.FlashlightOn, SecondaryContainer, "FLASH_LIGHT"),
        QuickAction("הכל", Icons.Filled.Warning, Error, "ALL")
    )

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Background)
            .verticalScroll(rememberScrollState())
            .padding(16.dp)
    ) {
        Text(
            text = stringResource(R.string.nav_emergency),
            fontSize = 24.sp,
            fontWeight = FontWeight.Bold,
            color = OnSurface
        )
        Spacer(Modifier.height(12.dp))

        // An error takes priority over a status message: if both are set, only the error text
        // shows, and the same check picks the banner and text colors.
        val message = uiState.error ?: uiState.statusMessage
        if (message != null) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(16.dp))
                    .background(if (uiState.error != null) ErrorContainer else TertiaryContainer.copy(alpha = 0.15f))
                    .padding(start = 14.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = message,
                    modifier = Modifier.weight(1f),
                    color = if (uiState.error != null) OnErrorContainer else Tertiary,
                    fontSize = 14.sp
                )
                // Closing the banner is left to the view model; the banner stays until its state
                // no longer has a message.
                IconButton(onClick = { viewModel.clearStatus() }) {
                    Icon(Icons.Filled.Close, contentDescription = "סגור")
                }
            }
            Spacer(Modifier.height(12.dp))
        }

        // SOS
        Text("בחר חברים להתראת SOS", fontSize = 16.sp, fontWeight = FontWeight.Bold, color = OnSurface)
        // With no friends, this hint shows and the forEach below draws no rows.
        if (friends.isEmpty()) {
            Text("אין חברים עדיין", fontSize = 14.sp, color = OnSurfaceVariant)
        }
        friends.forEach { friend ->
            val checked = friend.friendUserId in sosFriendIds
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable {
                        // checked comes from the composition that drew this row. The toggle builds
                        // a new set so the state change triggers a redraw. Example: with {a},
                        // tapping friend b gives {a, b}, and then tapping a gives {b}.
                        sosFriendIds = if (checked) sosFriendIds - friend.friendUserId else sosFriendIds + friend.friendUserId
                    },
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The checkbox applies the same toggle as the row tap and ignores the boolean it
                // receives.
                Checkbox(
                    checked = checked,
                    onCheckedChange = {
                        sosFriendIds = if (checked) sosFriendIds - friend.friendUserId else sosFriendIds + friend.friendUserId
                    }
                )
                Text(friendName(friend), fontSize = 15.sp, color = OnSurface)
            }
        }
        Spacer(Modifier.height(8.dp))
        // Which button shows depends only on sosActive from the view model, not on the local
        // selection.
        if (uiState.sosActive) {
            // Stop sends the selection as it stands now, which the user may have changed since SOS
            // started.
            Button(
                onClick = { viewModel.stopSOS(sosFriendIds.toList()) },
                modifier = Modifier.fillMaxWidth().height(64.dp),
                shape = RoundedCornerShape(20.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Tertiary)
            ) {
                Text(stringResource(R.string.cancel_emergency), fontSize = 18.sp, fontWeight = FontWeight.Bold)
            }
        } else {
            // There are three cases. With an empty selection, it sets an error. Without fine
            // location permission, it sets an error and requests the permission. Otherwise, it
            // starts SOS right away.
            Button(
                onClick = {
                    if (sosFriendIds.isEmpty()) {
                        viewModel.setError("בחר לפחות חבר אחד")
                    } else if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {
                        // The error is set before the request. On grant, the launcher callback
                        // above starts SOS, so this branch never calls startSOS itself.
                        viewModel.setError("נדרשת הרשאת מיקום כדי לשלוח SOS")
                        permissionLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION)
                    } else {
                        viewModel.startSOS(sosFriendIds.toList(), context)
                    }
                },
                modifier = Modifier.fillMaxWidth().height(64.dp),
                shape = RoundedCornerShape(20.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Error)
            ) {
                Icon(Icons.Filled.Warning, contentDescription = null)
                Spacer(Modifier.width(8.dp))
                Text("SOS", fontSize = 22.sp, fontWeight = FontWeight.Bold)
            }
        }
        Spacer(Modifier.height(24.dp))

        // Quick actions: one signal to one friend
        Text(stringResource(R.string.quick_actions), fontSize = 16.sp, fontWeight = FontWeight.Bold, color = OnSurface)
        Text(stringResource(R.string.send_signal), fontSize = 14.sp, color = OnSurfaceVariant)
        Row(
            modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Only one chip can be selected, because they all compare against the single
            // signalFriendId.
            friends.forEach { friend ->
                FilterChip(
                    selected = signalFriendId == friend.friendUserId,
                    onClick = { signalFriendId = friend.friendUserId },
                    label = { Text(friendName(friend)) }
                )
            }
        }
        Spacer(Modifier.height(8.dp))
        // chunked(3) splits the five actions into a row of three and a row of two. weight(1f)
        // divides each row evenly, so the two tiles in the second row are wider.
        quickActions.chunked(3).forEach { rowActions ->
            Row(
                modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                rowActions.forEach { action ->
                    Column(
                        modifier = Modifier
                            .weight(1f)
                            .clip(RoundedCornerShape(16.dp))
                            .background(SurfaceContainerLow)
                            .clickable {
                                // Copied to a local so the null check and the send use the same
                                // value.
                                val target = signalFriendId
                                if (target == null) viewModel.setError("בחר חבר לשליחת איתות")
                                else viewModel.sendSignalToFriend(target, action.signalType)
                            }
                            .padding(12.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Icon(action.icon, contentDescription = null, modifier = Modifier.size(28.dp), tint = action.color)
                        Spacer(Modifier.height(4.dp))
                        Text(action.label, fontSize = 13.sp, color = OnSurface)
                    }
                }
            }
        }
        Spacer(Modifier.height(24.dp))

        // I'm OK to everyone
        Text(stringResource(R.string.im_ok_desc), fontSize = 14.sp, color = OnSurfaceVariant)
        Spacer(Modifier.height(8.dp))
        // Disabled while isSendingImOk is true, which blocks a second send until the view model
        // clears the flag.
        Button(
            onClick = { viewModel.sendImOk() },
            enabled = !uiState.isSendingImOk,
            modifier = Modifier.fillMaxWidth().height(56.dp),
            shape = RoundedCornerShape(20.dp),
            colors = ButtonDefaults.buttonColors(containerColor = TertiaryContainer)
        ) {
            // The spinner replaces the label for as long as that flag is set.
            if (uiState.isSendingImOk) {
                CircularProgressIndicator(modifier = Modifier.size(22.dp), strokeWidth = 2.dp)
            } else {
                Text(stringResource(R.string.im_ok), fontSize = 18.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}

/**
 * An empty nickname falls back to displayName; a non-empty nickname is always shown instead of
 * displayName.
 */
private fun friendName(friend: Friend): String = friend.nickname.ifEmpty { friend.displayName }
