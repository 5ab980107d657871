/*
 * Carries an upload result; fileId and fileUrl default to empty strings when omitted.
 */
package com.solritro.signal.data.remote

data class UploadResponse(
    val success: Boolean,
    val fileId: String = "",
    val fileUrl: String = ""
)
