/*
 * Renders a Material icon sized from an integer button size, with a content label and tint.
 */
package com.solritro.signal.call

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

/** Draws the button's icon at 45% of the button size. */
@Composable
internal fun BtnIcon(size: Int, icon: ImageVector, label: String, tint: Color) {
    // The Int size is read as dp, not pixels, so a 60 button gives a 27.0 dp icon.
    val iconSize = (size * 0.45).dp
    Icon(icon, label, modifier = Modifier.size(iconSize), tint = tint)
}
