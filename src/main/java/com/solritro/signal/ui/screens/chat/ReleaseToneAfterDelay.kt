package com.solritro.signal.ui.screens.chat

import android.media.ToneGenerator
import kotlinx.coroutines.delay

/**
 * Releases the tone generator after a short delay so the tone has time to play.
 */
suspend fun releaseToneAfterDelay(toneGenerator: ToneGenerator) {
    // Waits 200 ms before releasing, so the tone is not cut short.
    delay(200L)
    try {
        toneGenerator.release()
    } catch (_: Exception) {}
}
