/*
 * Moves a picture-in-picture window by dragging, writing each step into a shared offset state
 * clamped so the window stays within bounds derived from screen and window sizes.
 */
package com.solritro.signal.call

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlin.ranges.coerceIn

/**
 * Returns only when the pointer input scope is cancelled.
 */
internal suspend fun PointerInputScope.dragPip(
    screenWidthPx: Float,
    pipWidthPx: Float,
    pipHeightPx: Float,
    screenHeightPx: Float,
    pipOffset: MutableState<Offset>
) {
    // Horizontal drag is subtracted, so x grows as the finger moves left; with a 1080 px screen
    // and 300 px window, x stays within -780 to 780.
    detectDragGestures(onDrag = { change, dragAmount ->
        change.consume()
        pipOffset.value = Offset(
            x = (pipOffset.value.x - dragAmount.x).coerceIn(-screenWidthPx + pipWidthPx, screenWidthPx - pipWidthPx),
            y = (pipOffset.value.y + dragAmount.y).coerceIn(-pipHeightPx, screenHeightPx - pipHeightPx * 2)
        )
    })
}
