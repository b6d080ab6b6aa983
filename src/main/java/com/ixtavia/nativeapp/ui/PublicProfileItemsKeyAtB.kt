/*
 * Same as PublicProfileItemsKeyAt: it looks up the item at index i and returns key of it.
 */
package com.ixtavia.nativeapp.ui

class PublicProfileItemsKeyAtB(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = key(items[i])
}
