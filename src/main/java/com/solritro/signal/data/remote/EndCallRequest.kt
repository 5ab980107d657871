/*
 * Names, by its id, the single call that this request asks to end.
 */
package com.solritro.signal.data.remote

data class EndCallRequest(
    val callId: String
)
