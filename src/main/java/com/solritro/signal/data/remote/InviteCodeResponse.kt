/*
 * Pairs a success flag with an invite code that may be null.
 */
package com.solritro.signal.data.remote

data class InviteCodeResponse(
    val success: Boolean,
    val inviteCode: String?
)
