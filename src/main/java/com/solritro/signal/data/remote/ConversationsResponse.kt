/*
 * Wraps a success flag together with the list of conversations returned.
 */
package com.solritro.signal.data.remote

import com.solritro.signal.data.model.ChatConversation

data class ConversationsResponse(
    val success: Boolean,
    val conversations: List<ChatConversation>
)
