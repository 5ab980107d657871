/*
 * Pairs a session id with a latitude and longitude position.
 */
package com.solritro.signal.data.remote

data class GuardianAlertRequest(
    val sessionId: String,
    val latitude: Double,
    val longitude: Double
)
