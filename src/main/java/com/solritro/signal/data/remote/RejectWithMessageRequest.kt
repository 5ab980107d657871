/*
 * Pairs a callId with a message string; neither field is nullable or has a default.
 */
package com.solritro.signal.data.remote

data class RejectWithMessageRequest(
    val callId: String,
    val message: String
)
