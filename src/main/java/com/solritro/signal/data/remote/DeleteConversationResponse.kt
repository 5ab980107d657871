/*
 * Reports a deletion's outcome, with received media URLs defaulting to an empty list.
 */
package com.solritro.signal.data.remote

data class DeleteConversationResponse(
    val success: Boolean,
    val message: String? = null,
    val receivedMediaUrls: List<String> = emptyList()
)
