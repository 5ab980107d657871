/*
 * Releases the captured ExoPlayer when a DisposableEffect leaves composition; a null player makes
 * dispose do nothing.
 */
package com.solritro.signal.ui.screens.chat

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

class ExoPlayerDisposable(
    private val exoPlayer: ExoPlayer?,
) : DisposableEffectResult {
    override fun dispose() {
        exoPlayer?.release()
    }
}
