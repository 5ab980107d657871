/*
 * Draws the eye icon for a password field, showing the open eye while the shared flag is true and
 * the crossed-out eye while false.
 */
package com.solritro.signal.ui.screens.auth

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.solritro.signal.ui.theme.Outline

@Composable
fun PasswordVisibilityIcon(showPassword: MutableState<Boolean>) {
    // Reading the state's value here makes the icon redraw whenever the flag flips.
    Icon(
        if (showPassword.value) Icons.Filled.Visibility else Icons.Filled.VisibilityOff,
        contentDescription = null,
        tint = Outline
    )
}
