/*
 * Disposable effect result for effects with nothing to clean up; dispose does nothing.
 */
package com.solritro.signal.ui.screens.chat

import androidx.compose.runtime.DisposableEffectResult

class NoOpDisposable : DisposableEffectResult {
    override fun dispose() {}
}
