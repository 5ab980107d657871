/*
 * A tap shows or hides the call controls and bumps a counter each time they are shown.
 */
package com.solritro.signal.call

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.toggleControlsOnTap(
    showControls: MutableState<Boolean>,
    controlsTrigger: MutableIntState
) {
    detectTapGestures(onTap = {
        showControls.value = !showControls.value
        if (showControls.value) controlsTrigger.intValue++
    })
}
