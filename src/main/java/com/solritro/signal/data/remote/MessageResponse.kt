/*
 * Wraps one ChatMessage with a success flag; the message itself may be null.
 */
package com.solritro.signal.data.remote

import com.solritro.signal.data.model.ChatMessage

data class MessageResponse(
    val success: Boolean,
    val message: ChatMessage?
)
