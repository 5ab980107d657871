/*
 * Renders the inside of the create-group button. While a creation is running it shows a small
 * white spinner; otherwise it shows a bold label that carries the number of selected ids.
 */
package com.solritro.signal.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun CreateGroupButtonContent(
    scope: RowScope,
    isCreating: MutableState<Boolean>,
    selectedIds: MutableState<Set<String>>
) {
    // Reading isCreating.value here ties this composable to that state, so changing the flag
    // recomposes it and swaps the spinner for the label.
    if (isCreating.value) {
        CircularProgressIndicator(
            modifier = Modifier.size(24.dp),
            color = Color.White,
            strokeWidth = 2.dp
        )
    } else {
        // The number is the set's size, so three selected ids put 3 between the two fixed pieces
        // of text.
        Text(
            text = "צור קבוצה עם " + selectedIds.value.size + " חברים",
            fontWeight = FontWeight.Bold,
            fontSize = 16.sp
        )
    }
}
