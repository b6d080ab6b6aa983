package com.ixtavia.nativeapp.ui

/**
 * Returns null for any item; Nothing? allows no other result.
 */
object FriendsItemsNullKey : (Any) -> Nothing? {
    override fun invoke(item: Any): Nothing? = null
}
