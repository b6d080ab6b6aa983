/*
 * Checks search text and builds JSON bodies for the request, remove and respond actions from a
 * card.
 */
package com.ixtavia.nativeapp.data

import org.json.JSONObject

object FriendRequest {
    fun searchQuery(raw: String): String? =
        raw.trim().takeIf {
            it.matches(Regex("[0-9]{1,10}")) || it.removePrefix("@").matches(Regex("[A-Za-z0-9_&?!]{1,40}"))
        }

    /**
     * requireNotNull throws IllegalArgumentException on a null handle. respond does the same on a
     * null requestId.
     */
    fun request(card: FriendCard) = JSONObject().put("action", "request").put("to", requireNotNull(card.handle))

    fun remove(card: FriendCard) = JSONObject().put("action", "remove").put("with", requireNotNull(card.handle))

    fun respond(card: FriendCard, accept: Boolean) = JSONObject()
        .put("action", "respond")
        .put("id", requireNotNull(card.requestId))
        .put("accept", accept)
}
