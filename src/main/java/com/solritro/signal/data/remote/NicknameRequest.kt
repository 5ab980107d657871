/*
 * Pairs a friendId with a nickname; both are non-null strings without defaults.
 */
package com.solritro.signal.data.remote

data class NicknameRequest(
    val friendId: String,
    val nickname: String
)
