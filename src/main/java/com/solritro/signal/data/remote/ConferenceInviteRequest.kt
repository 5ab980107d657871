/*
 * Names a conference and the id of one user to invite into it.
 */
package com.solritro.signal.data.remote

data class ConferenceInviteRequest(val conferenceId: String, val userId: String)
