/*
 * Pairs a success flag with the list of Friend models.
 */
package com.solritro.signal.data.remote

import com.solritro.signal.data.model.Friend

data class FriendsResponse(
    val success: Boolean,
    val friends: List<Friend>
)
