/*
 * Parses a JSON object into three lists of cards, friends, incoming and outgoing, and builds each
 * card with FriendCard.from.
 */
package com.ixtavia.nativeapp.data

import org.json.JSONArray
import org.json.JSONObject

data class FriendLists(
    val friends: List<FriendCard>,
    val incoming: List<FriendCard>,
    val outgoing: List<FriendCard>,
) {
    companion object {
        fun from(value: JSONObject) = FriendLists(
            friends = value.optJSONArray("friends").cards(),
            incoming = value.optJSONArray("incoming").cards(),
            outgoing = value.optJSONArray("outgoing").cards(),
        )

        /**
         * A missing array gives an empty list. Any element that is not an object makes
         * getJSONObject throw.
         */
        private fun JSONArray?.cards(): List<FriendCard> =
            if (this == null) emptyList() else List(length()) { index -> FriendCard.from(getJSONObject(index)) }
    }
}
