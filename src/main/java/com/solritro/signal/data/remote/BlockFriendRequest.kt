/*
 * Body for blockFriend: the target friendId and the Boolean sent as blocked.
 */
package com.solritro.signal.data.remote

data class BlockFriendRequest(val friendId: String, val blocked: Boolean)
