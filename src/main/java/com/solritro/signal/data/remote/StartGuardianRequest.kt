/*
 * Starts a guardian session from a duration in minutes, a pin and the friend ids to notify.
 */
package com.solritro.signal.data.remote

data class StartGuardianRequest(
    val durationMinutes: Int,
    val pin: String,
    val notifyFriendIds: List<String>
)
