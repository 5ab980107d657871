/*
 * Carries a success flag with a non-null list of ChatMessage items.
 */
package com.solritro.signal.data.remote

import com.solritro.signal.data.model.ChatMessage

data class MessagesResponse(
    val success: Boolean,
    val messages: List<ChatMessage>
)
