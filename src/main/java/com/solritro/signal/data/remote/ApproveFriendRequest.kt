/*
 * Body carrying a single friend-request id, shared by the approve, cancel and remove calls.
 */
package com.solritro.signal.data.remote

data class ApproveFriendRequest(val friendRequestId: String)
