/*
 * Maps one JSON object to a FriendCard. FriendLists uses it for each entry, and FriendRequest
 * reads its handle and requestId to build actions.
 */
package com.ixtavia.nativeapp.data

import org.json.JSONObject

data class FriendCard(
    val id: String,
    val uid: Long,
    val name: String,
    val handle: String?,
    val avatarUrl: String?,
    val banner: ProfileBanner?,
    val relation: String,
    val requestId: String?,
    val verified: Boolean,
    val verification: String? = null,
    val isAdmin: Boolean = false,
) {
    companion object {
        /**
         * Only id is required, because getString throws JSONException when it is missing. A
         * missing uid becomes 0, a missing name becomes an empty string, missing flags become
         * false, and a missing relation becomes "none".
         */
        fun from(value: JSONObject) = FriendCard(
            id = value.getString("id"),
            uid = value.optLong("uid"),
            name = value.optString("name"),
            handle = value.nullableText("handle"),
            avatarUrl = value.nullableText("avatarUrl"),
            banner = parseBanner(value),
            relation = value.optString("relation", "none"),
            requestId = value.nullableText("requestId"),
            verified = value.optBoolean("verified"),
            verification = value.nullableText("verification"),
            isAdmin = value.optBoolean("isAdmin"),
        )
    }
}
