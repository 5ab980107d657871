/*
 * Counts total and active sessions, each defaulting to zero.
 */
package com.solritro.signal.data.remote

data class GuardianStats(
    val totalSessions: Int = 0,
    val activeSessions: Int = 0
)
