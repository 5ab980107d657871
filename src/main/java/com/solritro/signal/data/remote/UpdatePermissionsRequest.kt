/*
 * Pairs one friendId with the FriendPermissions to apply to that friend.
 */
package com.solritro.signal.data.remote

import com.solritro.signal.data.model.FriendPermissions

data class UpdatePermissionsRequest(
    val friendId: String,
    val permissions: FriendPermissions
)
