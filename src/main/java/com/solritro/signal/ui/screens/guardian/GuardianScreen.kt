/*
 * Shows a guardian timer: the user picks a duration, enters a PIN and ticks friends, then asks the
 * view model to start a session. While a session is active, the screen shows the minutes left, a
 * field to end the session with the PIN, and a button that sends the alert at once. The view
 * model's uiState flow supplies friends, loading, error and session fields. The chosen duration,
 * the PINs and the selected friends live only in this composable's remembered state. A countdown
 * keyed on sessionId calls triggerAlert when it reaches zero.
 */
package com.solritro.signal.ui.screens.guardian

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import com.solritro.signal.R
import com.solritro.signal.ui.theme.Background
import com.solritro.signal.ui.theme.Error
import com.solritro.signal.ui.theme.ErrorContainer
import com.solritro.signal.ui.theme.OnErrorContainer
import com.solritro.signal.ui.theme.OnSurface
import com.solritro.signal.ui.theme.OnSurfaceVariant
import com.solritro.signal.ui.theme.Primary
import com.solritro.signal.ui.theme.Tertiary
import com.solritro.signal.ui.theme.TertiaryContainer
import kotlinx.coroutines.delay

@Composable
fun GuardianScreen() {
    val viewModel: GuardianViewModel = hiltViewModel()
    val uiState by viewModel.uiState.collectAsState()
    val context = LocalContext.current
    // Starts at 30, one of the chip values, so a chip is already selected on first display.
    var durationMinutes by remember { mutableIntStateOf(30) }
    var pin by remember { mutableStateOf("") }
    var endPin by remember { mutableStateOf("") }
    // friendUserIds of the friends to notify.
    var selectedIds by remember { mutableStateOf(setOf<String>()) }
    // remember has no key, so this takes durationMinutes only on first composition. The countdown
    // resets it before counting.
    var minutesLeft by remember { mutableIntStateOf(durationMinutes) }

    // Counts the session down a minute at a time; when no PIN has ended it in time, the alert goes
    // out with my location.
    LaunchedEffect(uiState.sessionId) {
        // Also runs on first composition, when there is no session yet. LaunchedEffect cancels and
        // restarts only when sessionId changes, so a change to null stops the loop without an
        // alert.
        if (uiState.sessionId == null) return@LaunchedEffect
        // Reads the duration chosen at the moment the session id arrives. For example, with 60
        // selected the loop runs 60 times, about an hour, before alerting.
        minutesLeft = durationMinutes
        while (minutesLeft > 0) {
            // Suspends one minute per pass. If the screen leaves composition, this coroutine is
            // cancelled and no alert is sent from here.
            delay(60_000)
            minutesLeft--
        }
        // This is the same call that the manual alert button makes.
        viewModel.triggerAlert(context)
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Background)
            .verticalScroll(rememberScrollState())
            .padding(16.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Filled.Shield, contentDescription = null, tint = Primary, modifier = Modifier.size(28.dp))
            Text(
                text = stringResource(R.string.guardian_mode),
                modifier = Modifier.padding(start = 8.dp),
                fontSize = 24.sp,
                fontWeight = FontWeight.Bold,
                color = OnSurface
            )
        }
        Spacer(Modifier.height(4.dp))
        Text(stringResource(R.string.guardian_desc), fontSize = 14.sp, color = OnSurfaceVariant)
        Spacer(Modifier.height(12.dp))

        // An error wins over a status message, and the background and text colours also test
        // error, so status styling appears only when there is no error.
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
                // Dismissing hands off to the view model; the banner disappears only once uiState
                // no longer carries a message.
                IconButton(onClick = { viewModel.clearStatus() }) {
                    Icon(Icons.Filled.Close, contentDescription = "סגור")
                }
            }
            Spacer(Modifier.height(12.dp))
        }

        // The view switches on isActive, while the countdown is keyed on sessionId. These are
        // separate fields of uiState.
        if (uiState.isActive) {
            Text(
                text = stringResource(R.string.minutes_left, minutesLeft),
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold,
                color = Primary
            )
            Spacer(Modifier.height(12.dp))
            // This holds the ending PIN, kept apart from the setup PIN so that starting a session
            // does not prefill it.
            OutlinedTextField(
                value = endPin,
                onValueChange = { endPin = it.filter(Char::isDigit).take(8) },
                label = { Text(stringResource(R.string.enter_pin)) },
                singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                modifier = Modifier.fillMaxWidth()
            )
            Spacer(Modifier.height(8.dp))
            // The field is cleared straight after the PIN is handed to verifyPin. Whether it
            // matched shows up only through uiState.
            Button(
                onClick = {
                    viewModel.verifyPin(endPin)
                    endPin = ""
                },
                enabled = endPin.isNotEmpty() && !uiState.isLoading,
                modifier = Modifier.fillMaxWidth().height(56.dp),
                shape = RoundedCornerShape(20.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Tertiary)
            ) {
                Text("סיים מצב שומר", fontSize = 18.sp, fontWeight = FontWeight.Bold)
            }
            Spacer(Modifier.height(12.dp))
            // This button has no enabled condition, so it works even while loading.
            Button(
                onClick = { viewModel.triggerAlert(context) },
                modifier = Modifier.fillMaxWidth().height(56.dp),
                shape = RoundedCornerShape(20.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Error)
            ) {
                Text("שלח התראה עכשיו", fontSize = 18.sp, fontWeight = FontWeight.Bold)
            }
        } else {
            Text(stringResource(R.string.timer_settings), fontSize = 16.sp, fontWeight = FontWeight.Bold, color = OnSurface)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Choosing a chip only sets durationMinutes. It takes effect when a session id
                // next arrives.
                listOf(15, 30, 60, 120).forEach { minutes ->
                    FilterChip(
                        selected = durationMinutes == minutes,
                        onClick = { durationMinutes = minutes },
                        label = { Text("$minutes דק׳") }
                    )
                }
            }
            Spacer(Modifier.height(8.dp))
            OutlinedTextField(
                value = pin,
                onValueChange = { pin = it.filter(Char::isDigit).take(8) },
                label = { Text(stringResource(R.string.enter_pin)) },
                singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                modifier = Modifier.fillMaxWidth()
            )
            Spacer(Modifier.height(12.dp))
            Text("חברים להתראה", fontSize = 16.sp, fontWeight = FontWeight.Bold, color = OnSurface)
            // The empty-state text sits alongside the loop, which draws nothing when the list is
            // empty.
            if (uiState.friends.isEmpty()) {
                Text("אין חברים עדיין", fontSize = 14.sp, color = OnSurfaceVariant)
            }
            uiState.friends.forEach { friend ->
                val checked = friend.friendUserId in selectedIds
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable {
                            // Tapping the row or the checkbox toggles the same way. Both use
                            // checked from this composition: remove if it was present, add if not.
                            // Because the values are in a set, an id can never appear twice.
                            selectedIds = if (checked) selectedIds - friend.friendUserId else selectedIds + friend.friendUserId
                        },
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Checkbox(
                        checked = checked,
                        onCheckedChange = {
                            selectedIds = if (checked) selectedIds - friend.friendUserId else selectedIds + friend.friendUserId
                        }
                    )
                    // Shows the nickname, or the display name when the nickname is an empty
                    // string.
                    Text(friend.nickname.ifEmpty { friend.displayName }, fontSize = 15.sp, color = OnSurface)
                }
            }
            Spacer(Modifier.height(12.dp))
            // The selected ids become a list in the set's insertion order, so friends are passed
            // in the order they were ticked.
            Button(
                onClick = { viewModel.startGuardian(durationMinutes, pin, selectedIds.toList()) },
                enabled = pin.isNotEmpty() && selectedIds.isNotEmpty() && !uiState.isLoading,
                modifier = Modifier.fillMaxWidth().height(56.dp),
                shape = RoundedCornerShape(20.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Primary)
            ) {
                // While loading, a spinner replaces the label; the button is disabled at the same
                // time.
                if (uiState.isLoading) {
                    CircularProgressIndicator(modifier = Modifier.size(22.dp), strokeWidth = 2.dp)
                } else {
                    Text(stringResource(R.string.start_timer), fontSize = 18.sp, fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}
