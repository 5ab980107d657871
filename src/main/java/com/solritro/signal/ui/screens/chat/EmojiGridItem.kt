/*
 * Renders one emoji cell in a lazy grid. Tapping it sends that emoji to the view model as a
 * reaction to the given message. It then clears the shared menu-target state.
 */
package com.solritro.signal.ui.screens.chat

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solritro.signal.data.model.ChatMessage

@Composable
internal fun LazyGridItemScope.EmojiGridItem(
    i: Int,
    emojis: List<String>,
    viewModel: ChatDetailViewModel,
    msg: ChatMessage,
    messageMenuTarget: MutableState<ChatMessage?>
) {
    Text(
        text = emojis[i],
        modifier = Modifier
            .clickable {
                viewModel.reactToMessage(msg.id, emojis[i])
                // The reaction is requested first, and the target is then set to null, which every
                // reader of this MutableState observes.
                messageMenuTarget.value = null
            }
            .padding(8.dp),
        fontSize = 28.sp,
        textAlign = TextAlign.Center
    )
}
