/*
 * Folds timestamped learning changes into per-model records and moves records and pending changes
 * to and from JSON. merge applies one change, and encode and decode convert a whole snapshot.
 * changesFromRecords expands records back into single-flag changes ordered oldest first.
 */
package com.ixtavia.nativeapp.data

import kotlin.math.max
import org.json.JSONArray
import org.json.JSONObject

object LearningStoreLogic { // Applies a change to its record field by field (newer timestamp wins), then sorts by latest activity, newest first.
    /**
     * A missing record starts at zero timestamps and false flags. openedAt only moves forward.
     * completed or bookmarked change only when the change is strictly newer: with completedAt 100,
     * a change at 100 is ignored and one at 101 wins. Every record with this modelId is replaced.
     */
    fun merge(records: List<LearningRecord>, change: LearningChange): List<LearningRecord> { val current = records.firstOrNull { it.modelId == change.modelId } ?: LearningRecord(change.modelId, 0, false, 0, false, 0); val updated = LearningRecord(change.modelId, if (change.opened == true) max(current.openedAt, change.at) else current.openedAt, if (change.completed != null && change.at > current.completedAt) change.completed else current.completed, if (change.completed != null && change.at > current.completedAt) change.at else current.completedAt, if (change.bookmarked != null && change.at > current.bookmarkedAt) change.bookmarked else current.bookmarked, if (change.bookmarked != null && change.at > current.bookmarkedAt) change.at else current.bookmarkedAt); return (records.filterNot { it.modelId == change.modelId } + updated).sortedWith(compareByDescending<LearningRecord> { max(it.openedAt, max(it.completedAt, it.bookmarkedAt)) }.thenBy { it.modelId }) }

    fun encode(snapshot: LearningSnapshot): String = JSONObject().put("version", 2).put("records", JSONArray().also { a -> snapshot.records.forEach { a.put(JSONObject().put("modelId", it.modelId).put("openedAt", it.openedAt).put("completed", it.completed).put("completedAt", it.completedAt).put("bookmarked", it.bookmarked).put("bookmarkedAt", it.bookmarkedAt)) } }).put("queue", JSONArray().also { a -> snapshot.queue.forEach { a.put(it.toJson()) } }).toString()
    /**
     * Blank input, or any failure while parsing, gives an empty snapshot and loses records and
     * queue alike. Queue entries that are not objects, or that fail fromJson, are skipped.
     */
    fun decode(raw: String?): LearningSnapshot = if (raw.isNullOrBlank()) LearningSnapshot() else runCatching { val obj = JSONObject(raw); LearningSnapshot(ForumJson.learning(obj.toString()), (obj.optJSONArray("queue") ?: JSONArray()).let { a -> (0 until a.length()).mapNotNull { a.optJSONObject(it)?.let(LearningChange::fromJson) } }) }.getOrElse { LearningSnapshot() }
    /**
     * Timestamps are clamped to at least 1 so that fromJson, which rejects at ≤ 0, keeps them. For
     * example, a completed record with completedAt 0 yields a change at 1.
     */
    fun changesFromRecords(records: List<LearningRecord>): List<LearningChange> = records.flatMap { listOfNotNull(if (it.openedAt > 0) LearningChange(it.modelId, it.openedAt, opened = true) else null, if (it.completedAt > 0 || it.completed) LearningChange(it.modelId, it.completedAt.coerceAtLeast(1), completed = it.completed) else null, if (it.bookmarkedAt > 0 || it.bookmarked) LearningChange(it.modelId, it.bookmarkedAt.coerceAtLeast(1), bookmarked = it.bookmarked) else null) }.sortedBy { it.at }
}
