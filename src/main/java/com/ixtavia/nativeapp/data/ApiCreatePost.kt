/*
 * Sends tags, body text converted by paragraphBlocks and an optional title, then parses the reply;
 * a null parse becomes an ApiException with status 500.
 */
package com.ixtavia.nativeapp.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/** Creates a post; returns the post the server sends back. */
suspend fun Api.createPost(title: String?, body: String, tags: List<String>): ForumPost =
    withContext(Dispatchers.IO) {
        val json = JSONObject()
            .put("kind", "post")
            .put("tags", JSONArray(tags))
            .put("blocks", paragraphBlocks(body))
        // A blank title is omitted; any other title is sent trimmed.
        if (!title.isNullOrBlank()) json.put("title", title.trim())
        ForumJson.postOf(post("/api/forum/posts", json).toString(), locale == "zh")
            ?: throw ApiException(500, "The server returned no post.")
    }
