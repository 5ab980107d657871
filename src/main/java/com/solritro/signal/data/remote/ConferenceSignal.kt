/*
 * Carries one signal's type and data from a sending user, with every field defaulting to empty.
 */
package com.solritro.signal.data.remote

data class ConferenceSignal(
    val fromUserId: String = "",
    val signalType: String = "",
    val signalData: String = ""
)
