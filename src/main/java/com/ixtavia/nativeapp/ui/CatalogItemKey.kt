/*
 * Turns a per-course key function into an index-based one over items.
 */
package com.ixtavia.nativeapp.ui

import com.ixtavia.nativeapp.data.Course

class CatalogItemKey(
    private val key: (Course) -> Any,
    private val items: List<Course>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
