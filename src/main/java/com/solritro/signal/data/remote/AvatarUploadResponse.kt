/*
 * Reply to uploadAvatar: a success flag plus avatarUrl, which has a constructor default.
 */
package com.solritro.signal.data.remote

data class AvatarUploadResponse(
    val success: Boolean,
    val avatarUrl: String = "",
)
