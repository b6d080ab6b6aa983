/*
 * Turns a per-item key function into a per-index one through items[i].
 */
package com.ixtavia.nativeapp.ui

class PublicProfileItemsKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = key(items[i])
}
