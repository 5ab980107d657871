/*
 * Immutable value that bundles a label, icon, color and optional signal type for one action.
 */
package com.solritro.signal.ui.screens.emergency

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

data class QuickAction(
    val label: String,
    val icon: ImageVector,
    val color: Color,
    val signalType: String = ""
)
