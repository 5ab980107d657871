/*
 * Wraps a User with a success flag; the user may be null.
 */
package com.solritro.signal.data.remote

import com.solritro.signal.data.model.User

data class ProfileResponse(
    val success: Boolean,
    val user: User?
)
