/*
 * Maps a lazy-list index to the content type of the card at that index.
 */
package com.ixtavia.nativeapp.ui

import com.ixtavia.nativeapp.data.FriendCard

class FriendsItemContentType(
    private val contentType: (FriendCard) -> Any?,
    private val items: List<FriendCard>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
