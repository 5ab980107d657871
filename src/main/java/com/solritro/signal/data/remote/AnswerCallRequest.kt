/*
 * Pairs a call identifier with a boolean accept flag.
 */
package com.solritro.signal.data.remote

/**
 * Neither property has a default, so both must be given.
 */
data class AnswerCallRequest(
    val callId: String,
    val accept: Boolean
)
