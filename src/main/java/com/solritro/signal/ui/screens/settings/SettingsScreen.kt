/*
 * Renders the settings list from SettingsViewModel's state and sends each change back as a setting
 * key plus value through updateSetting. Switches and choice labels read their value only from
 * uiState, so a row changes only after the view model updates its state. Account deletion goes
 * through a confirmation dialog. The typed text is trimmed and passed to deleteAccount, and
 * onLogout is called only when that returns true. The logout row calls onLogout directly with no
 * confirmation.
 */
package com.solritro.signal.ui.screens.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.DeleteForever
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import kotlinx.coroutines.launch

// Option words sent to the server for each choice setting, with the label shown for each.
private val audienceOptions = listOf("everyone" to "כולם", "friends" to "חברים בלבד", "nobody" to "אף אחד")
/**
 * The signal setting offers only two choices, unlike the three-way audience list above.
 */
private val signalOptions = listOf("all_friends" to "כל החברים", "nobody" to "אף אחד")
private val textSizeOptions = listOf("small" to "קטן", "normal" to "רגיל", "large" to "גדול")

// The text the user types to confirm deleting the account; the server checks it.
private const val DELETE_CONFIRMATION = "מחיקה"

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(onBack: () -> Unit, onLogout: () -> Unit) {
    val viewModel: SettingsViewModel = hiltViewModel()
    val uiState by viewModel.uiState.collectAsState()
    // Read fresh on each recomposition, so every row reflects the latest state the view model has
    // emitted.
    val settings = uiState.settings
    val scope = rememberCoroutineScope()
    var showDeleteDialog by remember { mutableStateOf(false) }
    // The typed text and error live only while this screen is composed, and both are reset each
    // time the dialog opens.
    var confirmationText by remember { mutableStateOf("") }
    var deleteError by remember { mutableStateOf<String?>(null) }

    Scaffold(
        containerColor = MaterialTheme.colorScheme.background,
        topBar = {
            TopAppBar(
                title = { Text("הגדרות") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "חזרה")
                    }
                }
            )
        }
    ) { padding ->
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
        ) {
            // The progress bar is added as the first item while loading. The rows below still show
            // and still accept changes.
            if (uiState.isLoading) {
                item { LinearProgressIndicator(modifier = Modifier.fillMaxWidth()) }
            }

            item { SectionTitle("פרטיות") }
            item {
                // The key string must match what updateSetting expects. Choice rows pass a String
                // value here, while switch rows pass a Boolean.
                ChoiceSetting("מי רואה שאני מחובר", settings.onlineVisibility, audienceOptions) {
                    viewModel.updateSetting("onlineVisibility", it)
                }
            }
            item {
                ChoiceSetting("מי יכול לשלוח לי הודעות", settings.messagePermission, audienceOptions) {
                    viewModel.updateSetting("messagePermission", it)
                }
            }
            item {
                ChoiceSetting("מי יכול למצוא אותי לפי טלפון", settings.findByPhone, audienceOptions) {
                    viewModel.updateSetting("findByPhone", it)
                }
            }
            item {
                ChoiceSetting("מי יכול לשלוח לי איתות", settings.signalPermission, signalOptions) {
                    viewModel.updateSetting("signalPermission", it)
                }
            }
            item {
                SwitchSetting("רק משתמשים מאומתים יכולים לשלוח לי הודעות", settings.onlyVerifiedCanMessage) {
                    viewModel.updateSetting("onlyVerifiedCanMessage", it)
                }
            }
            item {
                SwitchSetting("רק משתמשים מאומתים יכולים להוסיף אותי", settings.onlyVerifiedCanAdd) {
                    viewModel.updateSetting("onlyVerifiedCanAdd", it)
                }
            }

            item { SectionTitle("התראות") }
            item {
                SwitchSetting("צליל התראה", settings.notificationSound) {
                    viewModel.updateSetting("notificationSound", it)
                }
            }
            item {
                SwitchSetting("רטט", settings.notificationVibrate) {
                    viewModel.updateSetting("notificationVibrate", it)
                }
            }
            item {
                SwitchSetting("תצוגה מקדימה של הודעות", settings.notificationPreview) {
                    viewModel.updateSetting("notificationPreview", it)
                }
            }

            item { SectionTitle("תצוגה") }
            item {
                ChoiceSetting("גודל טקסט", settings.textSize, textSizeOptions) {
                    viewModel.updateSetting("textSize", it)
                }
            }
            item {
                SwitchSetting("ניגודיות גבוהה", settings.highContrast) {
                    viewModel.updateSetting("highContrast", it)
                }
            }
            item {
                SwitchSetting("הפחתת אנימציות", settings.reduceAnimations) {
                    viewModel.updateSetting("reduceAnimations", it)
                }
            }

            item { SectionTitle("חשבון") }
            item {
                // Logout runs at once with no confirmation step, unlike deletion below.
                ListItem(
                    headlineContent = { Text("התנתק") },
                    leadingContent = { Icon(Icons.AutoMirrored.Filled.Logout, contentDescription = null) },
                    modifier = Modifier.clickable { onLogout() }
                )
            }
            item {
                ListItem(
                    headlineContent = { Text("מחק חשבון", color = MaterialTheme.colorScheme.error) },
                    leadingContent = {
                        Icon(Icons.Filled.DeleteForever, contentDescription = null, tint = MaterialTheme.colorScheme.error)
                    },
                    modifier = Modifier.clickable {
                        // Clearing the previous attempt's text and error before opening means
                        // every reopen starts empty.
                        confirmationText = ""
                        deleteError = null
                        showDeleteDialog = true
                    }
                )
            }
            item { Spacer(Modifier.height(24.dp)) }
        }
    }

    if (showDeleteDialog) {
        AlertDialog(
            onDismissRequest = { showDeleteDialog = false },
            title = { Text("מחיקת חשבון") },
            text = {
                Column {
                    // The prompt shows the same DELETE_CONFIRMATION constant the user must type,
                    // so prompt and expected word cannot drift apart.
                    Text("החשבון וכל הנתונים שלו יימחקו לצמיתות. הקלד \"$DELETE_CONFIRMATION\" לאישור.")
                    Spacer(Modifier.height(12.dp))
                    OutlinedTextField(
                        value = confirmationText,
                        onValueChange = { confirmationText = it },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth()
                    )
                    deleteError?.let {
                        Spacer(Modifier.height(8.dp))
                        Text(it, color = MaterialTheme.colorScheme.error, fontSize = 13.sp)
                    }
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    scope.launch {
                        // Leading and trailing spaces are trimmed before sending. No comparison
                        // with DELETE_CONFIRMATION happens here; the view model's Boolean result
                        // decides the outcome.
                        if (viewModel.deleteAccount(confirmationText.trim())) {
                            // On success the dialog is closed first, then onLogout leaves the
                            // screen.
                            showDeleteDialog = false
                            onLogout()
                        } else {
                            // On failure the dialog stays open with the typed text, so the user
                            // can retry. The message replaces any earlier one.
                            deleteError = "מחיקת החשבון נכשלה"
                        }
                    }
                }) {
                    Text("מחק חשבון", color = MaterialTheme.colorScheme.error)
                }
            },
            dismissButton = {
                TextButton(onClick = { showDeleteDialog = false }) { Text("ביטול") }
            }
        )
    }
}

/**
 * A non-clickable heading in the primary colour that starts each group of settings.
 */
@Composable
private fun SectionTitle(text: String) {
    Text(
        text = text,
        modifier = Modifier.padding(start = 16.dp, end = 16.dp, top = 20.dp, bottom = 4.dp),
        color = MaterialTheme.colorScheme.primary,
        fontSize = 14.sp,
        fontWeight = FontWeight.Bold
    )
}

/**
 * Tapping the row or the switch both call onChange. The row sends the opposite of checked, so it
 * flips the value shown, not any local copy.
 */
@Composable
private fun SwitchSetting(title: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    ListItem(
        headlineContent = { Text(title) },
        trailingContent = { Switch(checked = checked, onCheckedChange = onChange) },
        modifier = Modifier.clickable { onChange(!checked) }
    )
}

@Composable
private fun ChoiceSetting(
    title: String,
    value: String,
    options: List<Pair<String, String>>,
    onSelect: (String) -> Unit
) {
    // Each row keeps its own expanded flag, so opening one menu does not affect the others.
    var expanded by remember { mutableStateOf(false) }
    Box {
        ListItem(
            headlineContent = { Text(title) },
            supportingContent = {
                Text(options.firstOrNull { it.first == value }?.second ?: value, color = MaterialTheme.colorScheme.primary)
            },
            modifier = Modifier.clickable { expanded = true }
        )
        // Placed in the same Box as the row, so the menu is anchored to that row.
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            // onSelect fires even when the already selected option is picked again.
            options.forEach { (option, label) ->
                DropdownMenuItem(
                    text = { Text(label) },
                    onClick = {
                        expanded = false
                        onSelect(option)
                    }
                )
            }
        }
    }
}
