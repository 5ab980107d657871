/*
 * Request body for a conference, giving every participant's id and one call type for all of them.
 */
package com.solritro.signal.data.remote

data class StartConferenceRequest(
    val participantIds: List<String>,
    val callType: String
)
