/*
 * Pinch gestures scale the picture-in-picture window through a shared float state.
 */
package com.solritro.signal.call

import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlin.ranges.coerceIn

/**
 * Applies pinch-to-zoom to the picture-in-picture scale, kept between 0.5 and 3.
 */
internal suspend fun PointerInputScope.zoomPip(pipScale: MutableFloatState) {
    // Pan, centroid and rotation are ignored; a scale of 2.5 zoomed by 1.5 gives 3.75, clamped to
    // 3.
    detectTransformGestures { _, _, zoom, _ ->
        pipScale.floatValue = (pipScale.floatValue * zoom).coerceIn(0.5f, 3f)
    }
}
