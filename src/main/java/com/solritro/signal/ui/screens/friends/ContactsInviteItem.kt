/*
 * Renders a tappable row for a lazy list that starts a friend search from the phone's contacts. On
 * each tap it checks READ_CONTACTS. If the permission is granted, it reads the contacts, passes
 * them to the view model and sets the shared dialog flag. If not, it only launches the permission
 * request. The class keeps no state of its own: the context, view model, launcher and dialog flag
 * all come from the caller, and so does the result callback that runs after the user answers the
 * permission prompt.
 */
package com.solritro.signal.ui.screens.friends

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Contacts
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.solritro.signal.ui.theme.Outline

/**
 * showContactsDialog is a MutableState owned by the caller, so setting it here recomposes
 * whichever composable reads it.
 */
internal class ContactsInviteItem(
    private val context: Context,
    private val viewModel: FriendsViewModel,
    private val contactsPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val showContactsDialog: MutableState<Boolean>
) {
    /**
     * Declared as an extension on LazyItemScope, so it can only be called where that scope is the
     * receiver, such as inside a lazy list item block.
     */
    @Composable
    fun LazyItemScope.Content() {

    // ── Contacts Finder Item ──────────────────────────────────────────────────
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(Color(0xFF9C27B0).copy(alpha = 0.1f))
            .clickable {
                // The permission is checked on each click rather than once at composition, so a
                // grant or a revocation made in system settings takes effect on the next tap.
                if (ContextCompat.checkSelfPermission(
                        context, Manifest.permission.READ_CONTACTS
                    ) == PackageManager.PERMISSION_GRANTED
                ) {
                    // Permission already granted — read contacts now
                    val contacts = readPhoneContacts(context)
                    // An empty result skips both the view model call and the dialog, and only
                    // shows a short toast.
                    if (contacts.isNotEmpty()) {
                        // The search is requested before the flag is raised, so the dialog opens
                        // with the lookup already started.
                        viewModel.findContacts(contacts)
                        showContactsDialog.value = true
                    } else {
                        Toast.makeText(
                            context, "לא נמצאו אנשי קשר עם מספרי טלפון",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                } else {
                    // Request permission
                    contactsPermissionLauncher.launch(Manifest.permission.READ_CONTACTS)
                }
            }
            .padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // The icon has a null content description, so it is treated as decorative and the text
        // beside it carries the meaning.
        Icon(
            imageVector = Icons.Filled.Contacts,
            contentDescription = null,
            modifier = Modifier.size(22.dp),
            tint = Color(0xFF9C27B0)
        )
        Spacer(Modifier.width(12.dp))
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = "מצא חברים מאנשי הקשר",
                color = Color(0xFF9C27B0),
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold
            )
            // This secondary line uses the theme's Outline colour and a smaller size, which sets
            // it apart from the purple title above.
            Text(
                text = "חפש אנשי קשר מאומתים שמשתמשים באיתות",
                color = Outline,
                fontSize = 12.sp
            )
        }

    }
    }
}
