package com.solritro.signal.data.remote

/**
 * Modelos de request/response para la API
 */

// Mensajes
data class SendMessageRequest(
    val conversationId: String,
    val content: String,
    val type: String,
    val replyToId: String? = null,
    val linkTitle: String? = null,
    val linkDescription: String? = null,
    val linkImage: String? = null,
    val linkUrl: String? = null,
    val unlockAt: Long? = null,
    val specialType: String? = null,
    val specialData: Map<String, Any>? = null,
    val urgent: Boolean = false
)
