/*
 * Reports conference info, participant and signal lists, and an optional message; absent lists
 * default to empty and absent info to null.
 */
package com.solritro.signal.data.remote

data class ConferenceStatusResponse(
    val success: Boolean,
    val conference: ConferenceInfo? = null,
    val participants: List<ConferenceParticipant> = emptyList(),
    val signals: List<ConferenceSignal> = emptyList(),
    val message: String? = null
)
