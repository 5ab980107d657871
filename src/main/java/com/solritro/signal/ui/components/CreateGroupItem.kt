/*
 * Draws a full-width clickable row with a circular tinted icon badge, a spacer and a bold label,
 * all in the theme's Primary colour. The LazyItemScope receiver means it can only be called from
 * inside a lazy list item block.
 */
package com.solritro.signal.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.GroupAdd
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solritro.signal.ui.theme.Primary

/** Clickable list row for creating a new group. */
@Composable
internal fun LazyItemScope.CreateGroupItem(onCreateGroupClick: () -> Unit) {
    // clickable comes before padding, so the touch and ripple area covers the 16dp and 14dp
    // padding too, not just the content.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onCreateGroupClick)
            .padding(horizontal = 16.dp, vertical = 14.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Clipping to CircleShape before background makes the 10%-alpha Primary fill circular,
        // giving a 50dp badge behind the 24dp icon.
        Box(
            modifier = Modifier
                .size(50.dp)
                .clip(CircleShape)
                .background(Primary.copy(alpha = 0.1f)),
            contentAlignment = Alignment.Center
        ) {
            // The null contentDescription leaves the icon out of accessibility, so the row is
            // announced by its text label alone.
            Icon(Icons.Filled.GroupAdd, contentDescription = null, Modifier.size(24.dp), Primary)
        }
        Spacer(Modifier.width(14.dp))
        // The label is a fixed Hebrew literal in the code, not a string resource.
        Text("קבוצה חדשה", fontSize = 16.sp, fontWeight = FontWeight.Bold, color = Primary)
    }
}
