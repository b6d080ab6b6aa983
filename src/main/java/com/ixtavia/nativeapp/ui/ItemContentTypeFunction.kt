/*
 * Turns a list index into the content type of the item at that index; an out-of-range index
 * throws.
 */
package com.ixtavia.nativeapp.ui

private class ItemContentTypeFunction(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
