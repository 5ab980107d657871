/*
 * Orders chat messages by ascending timestamp, where equal timestamps compare as zero.
 */
package com.solritro.signal.ui.screens.chat

import com.solritro.signal.data.model.ChatMessage

internal class MessageTimestampComparator : Comparator<ChatMessage> {
    override fun compare(a: ChatMessage, b: ChatMessage): Int =
        compareValues(a.timestamp, b.timestamp)
}
