/*
 * Holds one account's profile and status fields; id defaults to a fresh random UUID, lastSeen to
 * zero, and isOnline and isAdmin to false.
 */
package com.solritro.signal.data.model

import java.util.UUID

data class User(
    val id: String = UUID.randomUUID().toString(),
    val username: String = "",
    val displayName: String = "",
    val avatarUrl: String? = null,
    val inviteCode: String = "",
    val fcmToken: String = "",
    val isOnline: Boolean = false,
    val isAdmin: Boolean = false,
    val lastSeen: Long = 0
)
