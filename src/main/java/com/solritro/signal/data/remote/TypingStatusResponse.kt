/*
 * Carries a typing-status result; isTyping falls back to false when not supplied.
 */
package com.solritro.signal.data.remote

data class TypingStatusResponse(
    val success: Boolean,
    val isTyping: Boolean = false
)
