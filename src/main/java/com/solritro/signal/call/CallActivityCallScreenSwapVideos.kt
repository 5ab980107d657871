/*
 * A tap flips the shared swapped flag and resets the picture-in-picture window's position and
 * zoom.
 */
package com.solritro.signal.call

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.swapVideosOnTap(
    swapped: MutableState<Boolean>,
    pipOffset: MutableState<Offset>,
    pipScale: MutableFloatState
) {
    detectTapGestures(
        onTap = { swapped.value = !swapped.value; pipOffset.value = Offset.Zero; pipScale.floatValue = 1f }
    )
}
