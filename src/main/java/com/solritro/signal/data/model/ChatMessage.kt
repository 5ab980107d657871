package com.solritro.signal.data.model

/**
 * One chat message as the server sends it. Every field has a default, so Gson builds it through
 * the no-argument constructor and a field the server leaves out keeps its default instead of null.
 * timestamp is in epoch milliseconds. reactions maps a user id to that user's emoji.
 */
data class ChatMessage(
    val id: String = "",
    val senderId: String = "",
    val senderName: String = "",
    val content: String = "",
    val type: MessageType = MessageType.TEXT,
    val timestamp: Long = 0L,
    val replyToId: String? = null,
    val replyToContent: String? = null,
    val replyToSenderName: String? = null,
    val reactions: Map<String, String> = emptyMap(),
    val isEdited: Boolean = false,
    val isDeleted: Boolean = false,
    val linkTitle: String? = null,
    val linkDescription: String? = null,
    val linkImage: String? = null,
    val linkUrl: String? = null,
    val unlockAt: Long? = null,
    val specialType: String? = null,
    val specialData: Map<String, Any?>? = null
)
