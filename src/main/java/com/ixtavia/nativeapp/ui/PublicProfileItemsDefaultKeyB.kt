/*
 * Same as PublicProfileItemsDefaultKey: it returns null for any item it is given.
 */
package com.ixtavia.nativeapp.ui

object PublicProfileItemsDefaultKeyB : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
