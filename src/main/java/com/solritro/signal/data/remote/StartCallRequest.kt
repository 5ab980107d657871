package com.solritro.signal.data.remote

// Modelos para llamadas
data class StartCallRequest(
    val calleeId: String,
    val callType: String,
    val urgent: Boolean = false
)
