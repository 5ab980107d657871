/*
 * Draws a 20dp filled edit icon in white, dimmed to half opacity when the caller reports that the
 * message is outside its edit window.
 */
package com.solritro.signal.ui.screens.chat

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
internal fun EditIcon(withinEditWindow: Boolean) {
    Icon(
        imageVector = Icons.Filled.Edit,
        contentDescription = "ערוך",
        modifier = Modifier.size(20.dp),
        tint = if (withinEditWindow) Color.White else Color.White.copy(alpha = 0.5f)
    )
}
