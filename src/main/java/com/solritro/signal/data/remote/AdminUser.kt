/*
 * Describes one user record, with a default for every field.
 */
package com.solritro.signal.data.remote

/**
 * Every property has a default, so the class gets a no-argument constructor; email is the only
 * nullable field, while createdAt and lastSeen default to 0.
 */
data class AdminUser(
    val id: String = "",
    val username: String = "",
    val displayName: String = "",
    val email: String? = null,
    val inviteCode: String = "",
    val isOnline: Boolean = false,
    val isAdmin: Boolean = false,
    val isVerified: Boolean = false,
    val hasFcmToken: Boolean = false,
    val appVersion: String = "",
    val createdAt: Long = 0,
    val lastSeen: Long = 0
)
