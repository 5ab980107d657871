/*
 * A sealed set of update-flow states. Available carries the found UpdateInfo, Downloading an
 * integer progress, and Error a message string.
 */
package com.solritro.signal.data.repository

sealed class UpdateState {
    data object Idle : UpdateState()
    data object Checking : UpdateState()
    data class Available(val info: UpdateInfo) : UpdateState()
    data class Downloading(val progress: Int) : UpdateState()
    data object Installing : UpdateState()
    data object UpToDate : UpdateState()
    data class Error(val message: String) : UpdateState()
}
