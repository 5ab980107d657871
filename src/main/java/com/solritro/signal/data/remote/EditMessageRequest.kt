/*
 * Pairs a message id with the replacement content to store for it.
 */
package com.solritro.signal.data.remote

data class EditMessageRequest(
    val messageId: String,
    val content: String
)
