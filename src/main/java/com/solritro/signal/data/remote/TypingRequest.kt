/*
 * Identifies, by conversationId alone, the conversation a typing request concerns.
 */
package com.solritro.signal.data.remote

data class TypingRequest(
    val conversationId: String
)
