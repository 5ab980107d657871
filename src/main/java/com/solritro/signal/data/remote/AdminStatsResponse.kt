/*
 * Pairs a required success flag with an admin flag and optional statistics.
 */
package com.solritro.signal.data.remote

/**
 * The stats field defaults to null, so callers must handle it being absent.
 */
data class AdminStatsResponse(
    val success: Boolean,
    val isAdmin: Boolean = false,
    val stats: AdminStats? = null
)
