package com.ixtavia.nativeapp.ui

/**
 * Content type for the friends list: every card has the same (null) content type.
 */
object FriendsItemsNullContentType : (Any) -> Nothing? {
    override fun invoke(item: Any): Nothing? = null
}
