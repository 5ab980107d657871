/*
 * Holds the id of the target user and whether to block or unblock them.
 */
package com.solritro.signal.data.remote

data class BlockUserRequest(val targetUserId: String, val blocked: Boolean)
