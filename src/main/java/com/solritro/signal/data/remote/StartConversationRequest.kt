/*
 * Asks to open a conversation with targetUserId; type defaults to TEXT and message is optional.
 */
package com.solritro.signal.data.remote

data class StartConversationRequest(
    val targetUserId: String,
    val message: String? = null,
    val type: String = "TEXT"
)
