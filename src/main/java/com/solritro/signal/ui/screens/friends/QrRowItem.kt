/*
 * Shows a full-width row of two equal-width cards for adding a friend. One card starts a QR-only
 * barcode scan through the caller's launcher. The other asks the view model to load the user's
 * invite code and opens the caller's QR dialog.
 */
package com.solritro.signal.ui.screens.friends

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.QrCode
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.google.zxing.integration.android.IntentIntegrator
import com.solritro.signal.ui.theme.Tertiary

/**
 * Declared on LazyItemScope, so it must be emitted inside a lazy list item.
 */
@Composable
fun LazyItemScope.QrRowItem(
    context: Context,
    qrScanLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    viewModel: FriendsViewModel,
    showMyQrDialog: MutableState<Boolean>,
) {
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
        // Scanning needs an Activity for IntentIntegrator, so when the context is not one, the tap
        // does nothing. The scan result goes to the caller's launcher callback.
        AddFriendCard("סרוק QR", "סרוק קוד של חבר", Icons.Filled.QrCodeScanner, Tertiary, Modifier.weight(1f), { val activity = context as? Activity ?: return@AddFriendCard; val integrator = IntentIntegrator(activity).apply { setDesiredBarcodeFormats("QR_CODE"); setPrompt("סרוק קוד QR של חבר"); setOrientationLocked(true); setBeepEnabled(false) }; qrScanLauncher.launch(integrator.createScanIntent()) })
        // The invite-code load is requested before the dialog flag is set to true.
        AddFriendCard("הצג QR שלי", "חבר יסרוק אותך", Icons.Filled.QrCode, Tertiary, Modifier.weight(1f), { viewModel.loadMyInviteCode(); showMyQrDialog.value = true })
    }
}
