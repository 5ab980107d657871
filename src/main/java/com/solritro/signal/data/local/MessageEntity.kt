/*
 * Room table row for one message; the media fields, the reply link and the deleted flag are
 * optional and default to null or false.
 */
package com.solritro.signal.data.local

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The composite index lets lookups by conversation be ordered by timestamp.
 */
@Entity(
    tableName = "messages",
    indices = [Index(value = ["conversationId", "timestamp"])]
)
data class MessageEntity(
    @PrimaryKey val id: String,
    val conversationId: String,
    val senderId: String,
    val senderName: String,
    val content: String,
    val type: String,
    val mediaLocalPath: String? = null,
    val mediaUrl: String? = null,
    val mediaDuration: Long? = null,
    val replyToMessageId: String? = null,
    val status: String,
    val timestamp: Long,
    val isDeleted: Boolean = false
)
