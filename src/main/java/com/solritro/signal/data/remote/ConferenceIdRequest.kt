/*
 * Carries a single conference id as the only field of the request.
 */
package com.solritro.signal.data.remote

data class ConferenceIdRequest(val conferenceId: String)
