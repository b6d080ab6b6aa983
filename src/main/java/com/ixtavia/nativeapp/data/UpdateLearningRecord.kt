/*
 * Sends a partial update of one learning record to the account learning endpoint on the IO
 * dispatcher. It then maps the returned record into a LearningRecord, or returns null when the
 * response has no record object.
 */
package com.ixtavia.nativeapp.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun Api.updateLearning(
    accountId: String,
    modelId: String,
    atMillis: Long,
    opened: Boolean?,
    completed: Boolean?,
    bookmarked: Boolean?,
): LearningRecord? = withContext(Dispatchers.IO) {
    val body = JSONObject()
        .put("accountId", accountId)
        .put("modelId", modelId)
        .put("at", atMillis)
    // Only the flags that were given are sent.
    opened?.let { body.put("opened", it) }
    completed?.let { body.put("completed", it) }
    bookmarked?.let { body.put("bookmarked", it) }
    // A missing modelId falls back to the requested one, missing timestamps read as 0, and missing
    // flags read as false.
    val record = put("/api/account/learning", body).optJSONObject("record") ?: return@withContext null
    LearningRecord(
        modelId = record.optString("modelId", modelId),
        openedAt = record.optLong("openedAt"),
        completed = record.optBoolean("completed"),
        completedAt = record.optLong("completedAt"),
        bookmarked = record.optBoolean("bookmarked"),
        bookmarkedAt = record.optLong("bookmarkedAt"),
    )
}
