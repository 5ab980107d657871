package com.solritro.signal.ui.screens.auth

import android.Manifest
import android.content.Context
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.Contacts
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solritro.signal.ui.theme.InputShape

@Composable
fun PermissionsScreen(onComplete: () -> Unit) {
    val context = LocalContext.current
    val permissions = remember {
        buildList {
            add(Manifest.permission.ACCESS_FINE_LOCATION)
            add(Manifest.permission.ACCESS_COARSE_LOCATION)
            add(Manifest.permission.READ_CONTACTS)
            add(Manifest.permission.RECORD_AUDIO)
            add(Manifest.permission.CAMERA)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) add(Manifest.permission.POST_NOTIFICATIONS)
        }.toTypedArray()
    }
    // Whatever the user answers, the step is done; features ask again where they need a permission.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        context.getSharedPreferences("itut_prefs", Context.MODE_PRIVATE)
            .edit()
            .putBoolean("permissions_completed", true)
            .apply()
        onComplete()
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = "הרשאות",
            fontSize = 26.sp,
            fontWeight = FontWeight.Bold,
            color = MaterialTheme.colorScheme.onBackground
        )
        Spacer(Modifier.height(8.dp))
        Text("כדי שהאפליקציה תעבוד כמו שצריך, נבקש את ההרשאות הבאות:", color = MaterialTheme.colorScheme.outline)
        Spacer(Modifier.height(24.dp))
        PermissionRow(Icons.Filled.LocationOn, "מיקום", "לשליחת המיקום שלך בחירום")
        PermissionRow(Icons.Filled.Contacts, "אנשי קשר", "למציאת חברים לפי מספר טלפון")
        PermissionRow(Icons.Filled.Mic, "מיקרופון", "להודעות קוליות ולשיחות")
        PermissionRow(Icons.Filled.CameraAlt, "מצלמה", "לשיחות וידאו, תמונות וסריקת קוד")
        PermissionRow(Icons.Filled.Notifications, "התראות", "לקבלת הודעות ואיתותים")
        Spacer(Modifier.height(32.dp))
        Button(
            onClick = { launcher.launch(permissions) },
            shape = InputShape,
            modifier = Modifier
                .fillMaxWidth()
                .height(52.dp)
        ) {
            Text("אשר הרשאות")
        }
    }
}

@Composable
private fun PermissionRow(icon: ImageVector, title: String, description: String) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(icon, contentDescription = null, tint = MaterialTheme.colorScheme.primary, modifier = Modifier.size(28.dp))
        Spacer(Modifier.width(16.dp))
        Column {
            Text(title, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.onBackground)
            Text(description, fontSize = 13.sp, color = MaterialTheme.colorScheme.outline)
        }
    }
}
