package com.solritro.signal.data.remote

/**
 * Version information response from the server.
 */
data class VersionResponse(
    val success: Boolean,
    val versionCode: Int = 0,
    val versionName: String = "",
    val downloadUrl: String = "",
    val releaseNotes: String = "",
    val forceUpdate: Boolean = false,
    val minVersionCode: Int = 1,
    val fileSize: Long = 0
)
