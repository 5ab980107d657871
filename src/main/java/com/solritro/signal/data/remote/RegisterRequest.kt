/*
 * Groups username, password and displayName; none has a default, so all three must be given.
 */
package com.solritro.signal.data.remote

data class RegisterRequest(
    val username: String,
    val password: String,
    val displayName: String
)
