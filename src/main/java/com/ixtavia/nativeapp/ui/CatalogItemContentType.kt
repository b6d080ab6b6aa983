/*
 * Turns a per-course content-type function into an index-based one by reading items[index].
 */
package com.ixtavia.nativeapp.ui

import com.ixtavia.nativeapp.data.Course

class CatalogItemContentType(
    private val contentType: (Course) -> Any?,
    private val items: List<Course>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
