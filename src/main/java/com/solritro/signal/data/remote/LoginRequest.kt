package com.solritro.signal.data.remote

/**
 * Sent to auth/login.php; the password travels as typed.
 */
data class LoginRequest(
    val username: String,
    val password: String
)
