/*
 * Returns null for every item passed to it, whatever its type.
 */
package com.ixtavia.nativeapp.ui

@Suppress("KotlinConstantConditions")
object CatalogItemNullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
