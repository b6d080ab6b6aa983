package com.ixtavia.nativeapp.ui

// Content type function for `items(...)`: maps an index to the content type of the item
// at that index.
private class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Same lookup as the key function, so the same index rule applies.
     */
    override fun invoke(i: Int): Any? = contentType(items[i])
}
