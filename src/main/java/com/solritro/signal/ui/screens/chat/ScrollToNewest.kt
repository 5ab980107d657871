/*
 * Suspends until the list jumps, without animation, to its first item.
 */
package com.solritro.signal.ui.screens.chat

import androidx.compose.foundation.lazy.LazyListState

internal suspend fun scrollToNewest(listState: LazyListState) {
    listState.scrollToItem(0)
}
