package com.solritro.signal.data.repository

/**
 * A newer version offered by app/version.php. fileSize is in bytes; downloadUrl is where
 * UpdateManager.startDownload fetches the package from.
 */
data class UpdateInfo(
    val versionCode: Int,
    val versionName: String,
    val downloadUrl: String,
    val releaseNotes: String,
    val fileSize: Long,
    val forceUpdate: Boolean
)
