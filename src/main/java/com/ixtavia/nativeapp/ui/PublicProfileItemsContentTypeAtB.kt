/*
 * Same as PublicProfileItemsContentTypeAt: it applies contentType to items[i], and an index out of
 * range throws.
 */
package com.ixtavia.nativeapp.ui

class PublicProfileItemsContentTypeAtB(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
