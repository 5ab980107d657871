/*
 * Describes one call between a caller and a callee: its type, status and timestamps.
 */
package com.solritro.signal.data.remote

data class CallInfo(
    val id: String = "",
    val callerId: String = "",
    val calleeId: String = "",
    val callType: String = "voice",
    val status: String = "ringing",
    val createdAt: Long = 0,
    val startedAt: Long? = null,
    val endedAt: Long? = null
)
