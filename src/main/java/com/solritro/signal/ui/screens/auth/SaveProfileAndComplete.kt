/*
 * Finishes profile setup by uploading any chosen avatar, saving the trimmed names, clearing the
 * loading flag, then completing or setting an error.
 */
package com.solritro.signal.ui.screens.auth

import android.net.Uri
import androidx.compose.runtime.MutableState

suspend fun saveProfileAndComplete(
    viewModel: SetupProfileViewModel,
    onSave: suspend (String, String) -> Boolean,
    onComplete: () -> Unit,
    avatarUri: MutableState<Uri?>,
    context: android.content.Context,
    firstName: MutableState<String>,
    lastName: MutableState<String>,
    isLoading: MutableState<Boolean>,
    error: MutableState<String?>
) {
    val uri = avatarUri.value
    // The avatar upload finishes before the profile is saved; a failed one is told.
    if (uri != null && !viewModel.uploadAvatar(context, uri)) {
        android.widget.Toast.makeText(context, "שגיאה בהעלאת התמונה", android.widget.Toast.LENGTH_SHORT).show()
    }
    // Runs even after a failed upload; trimming turns "  x " into "x".
    val ok = viewModel.saveProfile(firstName.value.trim(), lastName.value.trim())
    // Cleared before branching, so both outcomes end loading.
    isLoading.value = false
    if (ok) {
        onSave(firstName.value.trim(), lastName.value.trim())
        onComplete()
    } else {
        // Neither callback runs on failure.
        error.value = "שגיאה בשמירה, נסה שוב"
    }
}
