/*
 * Addresses typed signal data to one user within a given conference.
 */
package com.solritro.signal.data.remote

data class ConferenceSignalRequest(
    val conferenceId: String,
    val toUserId: String,
    val signalType: String,
    val signalData: String
)
