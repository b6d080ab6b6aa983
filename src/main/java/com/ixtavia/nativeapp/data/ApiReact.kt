package com.ixtavia.nativeapp.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Sets or clears a reaction on a post; returns the post the server sends back. */
suspend fun Api.react(postId: String, kind: String, active: Boolean): ForumPost =
    withContext(Dispatchers.IO) {
        // The locale == "zh" flag goes to the parser, and a reply that does not parse becomes a
        // 500.
        ForumJson.postOf(
            post("/api/forum/posts/$postId/reactions", JSONObject().put("kind", kind).put("active", active)).toString(),
            locale == "zh",
        ) ?: throw ApiException(500, "The server returned no post.")
    }
