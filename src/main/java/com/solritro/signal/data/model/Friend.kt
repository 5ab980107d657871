/*
 * Describes one friend as an immutable value, with relationship flags and a nested set of
 * permissions.
 */
package com.solritro.signal.data.model

import com.google.gson.annotations.SerializedName
import java.util.UUID

/**
 * Each construction that omits id or addedAt gets a fresh random UUID and the current epoch
 * milliseconds, while copy keeps the existing values.
 */
data class Friend(
    @SerializedName("id")
    val id: String = UUID.randomUUID().toString(),
    val userId: String = "",
    val friendUserId: String = "",
    val displayName: String = "",
    val originalName: String = "",
    val nickname: String = "",
    val avatarUrl: String? = null,
    val isOnline: Boolean = false,
    val isPending: Boolean = false,
    val isIncoming: Boolean = false,
    val isVerified: Boolean = false,
    val permissions: FriendPermissions = FriendPermissions(),
    val addedAt: Long = System.currentTimeMillis()
)
