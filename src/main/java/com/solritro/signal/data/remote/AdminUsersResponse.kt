/*
 * Wraps a list of user records with a success flag and counters.
 */
package com.solritro.signal.data.remote

/**
 * The total is a separate field from the list, so it can differ from the list's size.
 */
data class AdminUsersResponse(
    val success: Boolean,
    val users: List<AdminUser> = emptyList(),
    val total: Int = 0,
    val latestVersionCode: Int = 0
)
