package com.solritro.signal.data.remote

// Estadisticas
data class MessageStats(
    val total: Int = 0,
    val today: Int = 0
)
