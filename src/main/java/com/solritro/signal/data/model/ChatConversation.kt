package com.solritro.signal.data.model

/**
 * One conversation from the server and the chat_cache preferences. Every field has a default, so
 * Gson builds it through the no-argument constructor. groupName carries the other person's name
 * in a one-to-one chat.
 */
data class ChatConversation(
    val id: String = "",
    val groupName: String? = null,
    val avatarUrl: String? = null,
    val lastMessage: ChatMessage? = null,
    val otherParticipantId: String? = null,
    val isVerified: Boolean = false,
    val isGroup: Boolean = false,
    val participants: List<String> = emptyList(),
    val isAccepted: Boolean = true
)
