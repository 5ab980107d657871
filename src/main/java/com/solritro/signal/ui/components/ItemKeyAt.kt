/*
 * Maps a list index to the key computed from items[index], for index-based list APIs.
 */
package com.solritro.signal.ui.components

internal class ItemKeyAt(private val key: (Any?) -> Any, private val items: List<Any?>) :
    (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key.invoke(
            items[index]
        )
    }
}
