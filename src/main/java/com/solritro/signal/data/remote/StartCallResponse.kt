/*
 * Result of starting a call. The call id and message default to null and callWaiting defaults to
 * false when absent.
 */
package com.solritro.signal.data.remote

data class StartCallResponse(
    val success: Boolean,
    val callId: String? = null,
    val callWaiting: Boolean = false,
    val message: String? = null
)
