/*
 * Builds ViewerFollows from a JSON object through from, which reads the followed account ids and
 * the privacy flags and uses defaults wherever a field is absent.
 */
package com.ixtavia.nativeapp.data

import org.json.JSONObject

// Whom the viewer follows, and whether their following and followers lists are shown.
data class ViewerFollows(
    val accountId: String,
    val following: Set<String>,
    val showFollowing: Boolean,
    val showFollowers: Boolean
) {
    companion object {
        fun from(root: JSONObject): ViewerFollows {
            val followingArray = root.optJSONArray("following")
            val following = if (followingArray == null) {
                emptySet()
            } else {
                buildList {
                    for (index in 0 until followingArray.length()) {
                        // Blank entries are skipped, and the toSet below merges duplicates, so
                        // ["a", "", "a"] becomes {"a"}.
                        followingArray.optString(index)?.takeIf { it.isNotBlank() }?.let(::add)
                    }
                }.toSet()
            }
            // If the privacy object or either flag is missing, that list defaults to shown (true).
            val privacy = root.optJSONObject("privacy")
            return ViewerFollows(
                accountId = root.optString("accountId"),
                following = following,
                showFollowing = privacy?.optBoolean("showFollowing", true) ?: true,
                showFollowers = privacy?.optBoolean("showFollowers", true) ?: true
            )
        }
    }
}
