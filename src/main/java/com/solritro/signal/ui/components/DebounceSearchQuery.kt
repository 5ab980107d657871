/*
 * Waits 400 ms, then reports the query; cancelling first drops it.
 */
package com.solritro.signal.ui.components

import kotlinx.coroutines.delay

internal suspend fun debounceSearchQuery(onSearchQueryChanged: (String) -> Unit, query: String) {
    delay(400)
    onSearchQueryChanged(query)
}
