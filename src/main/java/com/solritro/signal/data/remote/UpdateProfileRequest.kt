package com.solritro.signal.data.remote

// Request for updating user profile
data class UpdateProfileRequest(
    val displayName: String?,
    val avatarUrl: String?
)
