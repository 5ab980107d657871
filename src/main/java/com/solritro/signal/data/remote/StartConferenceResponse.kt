/*
 * Carries a start-conference result; conferenceId and message stay null unless supplied.
 */
package com.solritro.signal.data.remote

data class StartConferenceResponse(
    val success: Boolean,
    val conferenceId: String? = null,
    val message: String? = null
)
