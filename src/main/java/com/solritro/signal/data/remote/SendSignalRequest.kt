/*
 * Request body naming the user who receives a signal and the signal's type.
 */
package com.solritro.signal.data.remote

data class SendSignalRequest(
    val targetUserId: String,
    val signalType: String
)
