/*
 * Uploads the chosen avatar if there is one, then saves the trimmed display name, showing a toast
 * for each outcome and leaving only on success.
 */
package com.solritro.signal.ui.screens.profile

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.solritro.signal.ui.screens.auth.SetupProfileViewModel

suspend fun saveProfile(
    viewModel: SetupProfileViewModel,
    context: Context,
    onBack: () -> Unit,
    avatarUri: MutableState<Uri?>,
    displayName: MutableState<String>,
    isSaving: MutableState<Boolean>
) {
    val uri = avatarUri.value
    // A null uri skips the upload, and a failed upload does not stop the name update below.
    if (uri != null && !viewModel.uploadAvatar(context, uri)) {
        Toast.makeText(context, "שגיאה בהעלאת התמונה", Toast.LENGTH_SHORT).show()
    }

    // Only the display-name result decides the toast and navigation; a failed avatar upload above
    // is told on its own.
    val success = viewModel.updateDisplayName(displayName.value.trim())
    // This is cleared whichever result came back, before any toast or navigation.
    isSaving.value = false

    if (success) {
        Toast.makeText(context, "הפרופיל עודכן בהצלחה", Toast.LENGTH_SHORT).show()
        onBack()
    } else {
        Toast.makeText(context, "שגיאה בשמירה", Toast.LENGTH_SHORT).show()
    }
}
