/*
 * Reports join success, a call type defaulting to "voice", the participants and an optional
 * message.
 */
package com.solritro.signal.data.remote

data class JoinConferenceResponse(
    val success: Boolean,
    val callType: String = "voice",
    val participants: List<ConferenceParticipant> = emptyList(),
    val message: String? = null
)
