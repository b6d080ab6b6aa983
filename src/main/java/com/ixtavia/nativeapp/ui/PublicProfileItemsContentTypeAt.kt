/*
 * Turns a per-item content-type function into a per-index one; an index outside items throws.
 */
package com.ixtavia.nativeapp.ui

class PublicProfileItemsContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
