/*
 * Describes one change to a model's learning state at a timestamp, where opened, completed and
 * bookmarked are each optional. It converts the change to and from JSON, and toJson writes only
 * the flags that are set.
 */
package com.ixtavia.nativeapp.data

import org.json.JSONObject

/**
 * fromJson returns null when modelId is blank, when at is zero or negative, or when none of the
 * three flags is present. A key holding JSON null counts as absent.
 */
data class LearningChange(val modelId: String, val at: Long, val opened: Boolean? = null, val completed: Boolean? = null, val bookmarked: Boolean? = null) { fun toJson(): JSONObject = JSONObject().put("modelId", modelId).put("at", at).also { o -> opened?.let { o.put("opened", it) }; completed?.let { o.put("completed", it) }; bookmarked?.let { o.put("bookmarked", it) } }; companion object { fun fromJson(raw: JSONObject): LearningChange? { val modelId = raw.optString("modelId"); val at = raw.optLong("at"); if (modelId.isBlank() || at <= 0L) return null; val opened = if (raw.has("opened") && !raw.isNull("opened")) raw.optBoolean("opened") else null; val completed = if (raw.has("completed") && !raw.isNull("completed")) raw.optBoolean("completed") else null; val bookmarked = if (raw.has("bookmarked") && !raw.isNull("bookmarked")) raw.optBoolean("bookmarked") else null; if (opened == null && completed == null && bookmarked == null) return null; return LearningChange(modelId, at, opened, completed, bookmarked) } } }
