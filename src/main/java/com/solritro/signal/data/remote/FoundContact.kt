/*
 * Describes one found contact's identity, phone, online status, invite code and friend or pending
 * flags, defaulting to empty or false.
 */
package com.solritro.signal.data.remote

data class FoundContact(
    val userId: String = "",
    val displayName: String = "",
    val phoneNumber: String = "",
    val isOnline: Boolean = false,
    val isVerified: Boolean = false,
    val inviteCode: String = "",
    val isFriend: Boolean = false,
    val isPending: Boolean = false
)
