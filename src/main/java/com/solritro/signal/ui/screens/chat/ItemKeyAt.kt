/*
 * Turns an item key function into an index-based one over items.
 */
package com.solritro.signal.ui.screens.chat

class ItemKeyAt(private val key: (Any) -> Any, private val items: List<Any>) : (Int) -> Any {
    override fun invoke(index: Int) = key.invoke(items[index])
}
