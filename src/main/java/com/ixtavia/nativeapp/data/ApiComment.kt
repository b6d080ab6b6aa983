/*
 * Sends comment text to the post's comments endpoint off the main thread, wrapped in one paragraph
 * block holding one text span, and discards the server's reply.
 */
package com.ixtavia.nativeapp.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/** Posts a top-level comment as a single paragraph of plain text. */
suspend fun Api.comment(id: String, text: String) {
    withContext(Dispatchers.IO) {
        // The text goes in whole, never split.
        post(
            "/api/forum/posts/$id/comments",
            JSONObject().put(
                "blocks",
                JSONArray().put(
                    JSONObject()
                        .put("kind", "paragraph")
                        .put("spans", JSONArray().put(JSONObject().put("kind", "text").put("text", text))),
                ),
            ),
        )
    }
}
