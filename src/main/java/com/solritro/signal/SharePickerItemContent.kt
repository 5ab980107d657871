/*
 * Returns a composable item-content lambda that renders the conversation at a given index of
 * filtered, so the index must lie within the list's bounds. Each row pairs a circular avatar with
 * a title, and a tap passes the conversation's id to onConversationSelected. A divider is drawn
 * below every row except the last.
 */
package com.solritro.signal

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.solritro.signal.data.model.ChatConversation
import kotlin.text.startsWith
import kotlin.text.take

/**
 * Composable list row for a conversation in the share target picker.
 * Shows avatar, name, and a subtle divider between items.
 *
 * @param filtered The list of conversations displayed in the picker.
 * @param onConversationSelected Callback when a conversation is tapped.
 */
internal fun SharePickerItemContent(
    filtered: List<ChatConversation>,
    onConversationSelected: (String) -> Unit,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val conv = filtered[index]
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onConversationSelected(conv.id) }
            .padding(horizontal = 4.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Avatar: image when a URL is set, otherwise the first letter of the name
        Box(
            modifier = Modifier
                .size(40.dp)
                .clip(CircleShape)
                .background(MaterialTheme.colorScheme.primaryContainer),
            contentAlignment = Alignment.Center
        ) {
            // The check below treats both "http" and "https" prefixes as absolute. Any other value
            // is appended to BASE_URL with no separator inserted, so "/a.png" becomes BASE_URL
            // followed by "/a.png".
            if (conv.avatarUrl != null) {
                // Relative avatar paths are resolved against the backend host
                val fullUrl =
                    if (conv.avatarUrl.startsWith("http")) conv.avatarUrl
                    else "${com.solritro.signal.data.remote.ApiClient.BASE_URL}${conv.avatarUrl}"
                // The null content description marks the image as decorative, and Crop fills the
                // 40dp circle by trimming overflow rather than letterboxing.
                AsyncImage(
                    model = fullUrl,
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop
                )
            } else {
                // Elvis only skips null values, so an empty group name is kept and take(1) then
                // yields an empty string, leaving the circle blank.
                val initial = conv.groupName ?: conv.lastMessage?.senderName ?: "שיחה"
                Text(
                    text = initial.take(1),
                    color = MaterialTheme.colorScheme.primary,
                    fontWeight = FontWeight.Bold
                )
            }
        }
        // Uses the same fallback chain as the avatar initial, so the letter matches the title's
        // first character; change both together.
        Text(
            text = conv.groupName
                ?: conv.lastMessage?.senderName
                ?: "שיחה",
            fontWeight = FontWeight.SemiBold
        )
    }
    if (index < filtered.size - 1) {
        // With three conversations, dividers follow indices 0 and 1 only, because of the condition
        // above.
        HorizontalDivider(
            color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.3f)
        )
    }
}
