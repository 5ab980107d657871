package com.solritro.signal.data.remote

/**
 * Modelos para llamadas y señales remotas
 */
data class SignalStats(
    val total: Int = 0,
    val today: Int = 0
)
