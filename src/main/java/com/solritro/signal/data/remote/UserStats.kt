/*
 * Groups user counts into one immutable value, each count defaulting to zero.
 */
package com.solritro.signal.data.remote

data class UserStats(
    val total: Int = 0,
    val activeToday: Int = 0,
    val newThisWeek: Int = 0,
    val onlineNow: Int = 0,
    val verified: Int = 0
)
