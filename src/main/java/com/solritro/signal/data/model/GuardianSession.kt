/*
 * Describes a timed guardian session with its PIN and the ids of the friends to notify.
 */
package com.solritro.signal.data.model

import java.util.UUID

/**
 * Timestamps default to zero, and the id defaults to a fresh random UUID.
 */
data class GuardianSession(
    val id: String = UUID.randomUUID().toString(),
    val userId: String = "",
    val durationMinutes: Int = 30,
    val pin: String = "",
    val notifyFriendIds: List<String> = emptyList(),
    val isActive: Boolean = false,
    val startedAt: Long = 0,
    val expiresAt: Long = 0
)
