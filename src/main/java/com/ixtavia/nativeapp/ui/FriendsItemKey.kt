/*
 * Maps a lazy-list index to the item key of the card there.
 */
package com.ixtavia.nativeapp.ui

import com.ixtavia.nativeapp.data.FriendCard

class FriendsItemKey(
    private val key: (FriendCard) -> Any,
    private val items: List<FriendCard>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
