package com.ixtavia.nativeapp.data

import org.json.JSONObject

/**
 * A profile's follow counts with one page of its following or followers list.
 */
data class ProfileFollowsPage(
    val following: Int,
    val followers: Int,
    val people: List<FollowPerson>,
    val nextOffset: Int?,
) {
    companion object {
        /** People without an id are skipped; no nextOffset means the list has no further page. */
        fun from(root: JSONObject): ProfileFollowsPage {
            val people = root.optJSONArray("people")
            return ProfileFollowsPage(
                following = root.optInt("following"),
                followers = root.optInt("followers"),
                people = if (people == null) emptyList() else (0 until people.length()).mapNotNull { index ->
                    val person = people.optJSONObject(index) ?: return@mapNotNull null
                    val id = person.nullableText("id") ?: return@mapNotNull null
                    FollowPerson(id, person.optString("name").ifBlank { "—" }, person.nullableText("handle"))
                },
                nextOffset = if (root.isNull("nextOffset")) null else root.optInt("nextOffset"),
            )
        }
    }
}
