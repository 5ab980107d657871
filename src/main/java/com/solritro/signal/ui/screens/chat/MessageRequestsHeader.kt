/*
 * Renders a single bold Text as one lazy list item, built from a fixed label and the size of the
 * request list supplied at construction.
 */
package com.solritro.signal.ui.screens.chat

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solritro.signal.data.model.ChatConversation

// Section header shown above the pending message requests, including their count.
internal class MessageRequestsHeader(
    private val requests: List<ChatConversation>
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        Text(
            text = "\u05d1\u05e7\u05e9\u05d5\u05ea \u05d4\u05d5\u05d3\u05e2\u05d4 (" + this.requests.size + ")",
            modifier = Modifier.padding(horizontal = 4.dp, vertical = 8.dp),
            color = Color(0xFFFF9800),
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold
        )
    }
}
