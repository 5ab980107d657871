/*
 * Holds one user search result plus isFriend and isPending flags; every field has a default, so it
 * can be built with no arguments.
 */
package com.solritro.signal.data.model

data class SearchedUser(
    val userId: String = "",
    val displayName: String = "",
    val avatarUrl: String? = null,
    val inviteCode: String = "",
    val isVerified: Boolean = false,
    val isFriend: Boolean = false,
    val isPending: Boolean = false
)
