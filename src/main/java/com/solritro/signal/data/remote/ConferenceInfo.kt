/*
 * Describes one conference by id, call type, status and creation time, each with a default.
 */
package com.solritro.signal.data.remote

data class ConferenceInfo(
    val id: String = "",
    val callType: String = "voice",
    val status: String = "active",
    val createdAt: Long = 0
)
