/*
 * Holds one conference member's identity and status, which defaults to "ringing" when unset.
 */
package com.solritro.signal.data.remote

data class ConferenceParticipant(
    val userId: String = "",
    val displayName: String = "",
    val avatarUrl: String = "",
    val status: String = "ringing"
)
