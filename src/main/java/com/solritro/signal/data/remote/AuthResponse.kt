/*
 * Reply to register, login and Google sign-in; token and userId stay nullable even when success is
 * true.
 */
package com.solritro.signal.data.remote

data class AuthResponse(
    val success: Boolean,
    val token: String?,
    val userId: String?,
    val displayName: String? = null,
    val isAdmin: Boolean = false,
    val isNewUser: Boolean = false,
    val message: String?,
)
