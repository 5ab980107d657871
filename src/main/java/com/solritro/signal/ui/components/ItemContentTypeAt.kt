/*
 * Maps a list index to the content type of items[index]; an index out of range throws.
 */
package com.solritro.signal.ui.components

internal class ItemContentTypeAt(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType.invoke(
            items[index]
        )
    }
}
