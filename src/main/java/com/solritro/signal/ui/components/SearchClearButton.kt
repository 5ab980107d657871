/*
 * Shows a clear button only while the query is non-empty; tapping it empties the shared state and
 * reports the empty query.
 */
package com.solritro.signal.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun SearchClearButton(
    searchQuery: MutableState<String>,
    onSearchQueryChanged: (String) -> Unit
) {
    if (searchQuery.value.length > 0) {
        // The local state is cleared before the callback runs.
        IconButton(onClick = { searchQuery.value = ""; onSearchQueryChanged("") }) { Icon(Icons.Filled.Clear, contentDescription = null) }
    }
}
