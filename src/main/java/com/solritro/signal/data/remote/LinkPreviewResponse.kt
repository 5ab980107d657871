/*
 * Holds a link preview result; title, description, image and url default to null.
 */
package com.solritro.signal.data.remote

data class LinkPreviewResponse(
    val success: Boolean,
    val title: String? = null,
    val description: String? = null,
    val image: String? = null,
    val url: String? = null
)
