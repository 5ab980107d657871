/*
 * Renders a bold 16sp Hebrew button label naming a video or voice conference and the selected
 * participant count.
 */
package com.solritro.signal.ui.screens.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

@Composable
fun RowScope.ConferenceButtonLabel(conferenceTypeState: MutableState<String>, selectedIds: MutableState<Set<String>>) {
    Text(
        text = "התחל ${if (conferenceTypeState.value == "video") "ועידת וידאו" else "ועידה קולית"} עם ${selectedIds.value.size} משתתפים",
        fontSize = 16.sp,
        fontWeight = FontWeight.Bold
    )
}
