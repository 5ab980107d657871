/*
 * Pairs a session ID with a PIN; both are required and have no defaults.
 */
package com.solritro.signal.data.remote

data class VerifyPinRequest(
    val sessionId: String,
    val pin: String
)
