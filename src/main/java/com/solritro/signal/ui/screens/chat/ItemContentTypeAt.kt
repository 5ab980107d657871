/*
 * Turns an item content-type function into an index-based one over items.
 */
package com.solritro.signal.ui.screens.chat

class ItemContentTypeAt(private val contentType: (Any) -> Any?, private val items: List<Any>) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType.invoke(items[index])
}
