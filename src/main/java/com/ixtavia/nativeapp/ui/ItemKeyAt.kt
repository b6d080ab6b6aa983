package com.ixtavia.nativeapp.ui

// Key function for `items(...)`: maps an index to the key of the item at that index.
private class ItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * The index must be within items, or the list lookup throws.
     */
    override fun invoke(i: Int): Any? = key(items[i])
}
