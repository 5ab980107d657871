/*
 * Carries a start-conversation result; omitted fields default to an empty conversationId, a false
 * isMessageRequest, and a null message and code.
 */
package com.solritro.signal.data.remote

import com.solritro.signal.data.model.ChatMessage

data class StartConversationResponse(
    val success: Boolean,
    val conversationId: String = "",
    val isMessageRequest: Boolean = false,
    val message: ChatMessage? = null,
    val code: String? = null
)
