/*
 * Key function that returns null for every item, whatever its value.
 */
package com.ixtavia.nativeapp.ui

object PublicProfileItemsDefaultKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
