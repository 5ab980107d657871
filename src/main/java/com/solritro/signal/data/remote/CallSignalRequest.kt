/*
 * Carries one signal, given as a type and data string, for the call with this id.
 */
package com.solritro.signal.data.remote

data class CallSignalRequest(
    val callId: String,
    val signalType: String,
    val signalData: String
)
