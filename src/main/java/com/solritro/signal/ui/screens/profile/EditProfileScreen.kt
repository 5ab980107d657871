/*
 * Lets the user change their display name and avatar, using SetupProfileViewModel to read and save
 * the profile. A picked image first goes to cropUri, which opens the crop dialog. Only a cropped
 * result lands in avatarUri, which the preview shows and the save step receives. The saved profile
 * is loaded once on entry. Until the user crops a new image, the preview shows the server's avatar
 * URL. Saving marks the screen busy and pushes the new image to the local avatar cache. It then
 * hands the state holders and onBack to saveProfile in a coroutine.
 */
package com.solritro.signal.ui.screens.profile

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.AddAPhoto
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import coil.compose.AsyncImage
import com.solritro.signal.ui.components.ImageCropDialog
import com.solritro.signal.ui.screens.auth.SetupProfileViewModel
import com.solritro.signal.ui.theme.InputShape
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EditProfileScreen(onBack: () -> Unit) {
    val viewModel: SetupProfileViewModel = hiltViewModel()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // These three are kept as MutableState objects, not delegated vars, because they are passed
    // whole to saveProfile. That lets it read and set them.
    val displayName = remember { mutableStateOf("") }
    val avatarUri = remember { mutableStateOf<Uri?>(null) }
    val isSaving = remember { mutableStateOf(false) }
    // The avatar URL already on the server. The preview uses it only while no new image has been
    // cropped.
    var currentAvatarUrl by remember { mutableStateOf<String?>(null) }
    // The picked image waiting in the crop dialog.
    var cropUri by remember { mutableStateOf<Uri?>(null) }
    // A cancelled pick returns null, which leaves any earlier choice and the crop dialog state
    // untouched.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) cropUri = uri
    }

    // Keyed on Unit, so the profile is fetched once when the screen enters composition, not on
    // each recomposition.
    LaunchedEffect(Unit) {
        // A null profile or user leaves both fields empty. The name is filled only if still empty,
        // so text typed before the fetch returns is kept.
        viewModel.getProfile()?.user?.let { user ->
            if (displayName.value.isEmpty()) displayName.value = user.displayName
            currentAvatarUrl = user.avatarUrl
        }
    }

    Scaffold(
        containerColor = MaterialTheme.colorScheme.background,
        topBar = {
            TopAppBar(
                title = { Text("עריכת פרופיל") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "חזרה")
                    }
                }
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The whole circle is a tap target that opens the same image-only picker as the button
            // below it.
            Box(
                modifier = Modifier
                    .size(120.dp)
                    .clip(CircleShape)
                    .background(MaterialTheme.colorScheme.surfaceVariant)
                    .clickable {
                        picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                    },
                contentAlignment = Alignment.Center
            ) {
                // A freshly cropped local image wins over the saved URL. AsyncImage accepts either
                // a Uri or a String, hence the Any? type.
                val model: Any? = avatarUri.value ?: currentAvatarUrl
                if (model != null) {
                    AsyncImage(
                        model = model,
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop
                    )
                } else {
                    // The add-photo placeholder shows only when there is neither a cropped image
                    // nor a saved URL.
                    Icon(
                        Icons.Filled.AddAPhoto,
                        contentDescription = null,
                        tint = MaterialTheme.colorScheme.outline,
                        modifier = Modifier.size(36.dp)
                    )
                }
            }
            TextButton(onClick = {
                picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
            }) {
                Text("שנה תמונה")
            }
            Spacer(Modifier.height(16.dp))
            OutlinedTextField(
                value = displayName.value,
                onValueChange = { displayName.value = it },
                label = { Text("שם תצוגה") },
                singleLine = true,
                shape = InputShape,
                modifier = Modifier.fillMaxWidth()
            )
            Spacer(Modifier.height(24.dp))
            // Enabled only when the name has non-blank text and no save is running, so a second
            // tap cannot start another save.
            Button(
                onClick = {
                    isSaving.value = true
                    // The chat list header reads the cache, so the new picture shows there at once.
                    avatarUri.value?.let { viewModel.updateLocalAvatar(it) }
                    scope.launch {
                        // The save runs in the composition's scope, which is cancelled if the
                        // screen leaves composition.
                        saveProfile(viewModel, context, onBack, avatarUri, displayName, isSaving)
                    }
                },
                enabled = displayName.value.isNotBlank() && !isSaving.value,
                shape = InputShape,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(52.dp)
            ) {
                // While saving, a small spinner replaces the button label.
                if (isSaving.value) {
                    CircularProgressIndicator(
                        color = MaterialTheme.colorScheme.onPrimary,
                        strokeWidth = 2.dp,
                        modifier = Modifier.size(22.dp)
                    )
                } else {
                    Text("שמור")
                }
            }
        }
    }

    // The dialog is shown as long as cropUri is set. Cropping and dismissing both clear it.
    // Dismissing keeps whatever avatarUri held before.
    cropUri?.let { uri ->
        ImageCropDialog(
            imageUri = uri,
            onCropped = {
                avatarUri.value = it
                cropUri = null
            },
            onDismiss = { cropUri = null }
        )
    }
}
