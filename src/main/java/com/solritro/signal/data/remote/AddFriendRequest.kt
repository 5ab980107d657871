/*
 * Holds one required invite code string, with no default value.
 */
package com.solritro.signal.data.remote

data class AddFriendRequest(
    val inviteCode: String
)
