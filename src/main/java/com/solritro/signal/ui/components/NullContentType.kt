/*
 * Content-type lambda that returns null for any item, giving all items the same type.
 */
package com.solritro.signal.ui.components

object NullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
