/*
 * Per-model learning state, with each flag keeping the timestamp of its last change.
 */
package com.ixtavia.nativeapp.data

data class LearningRecord(val modelId: String, val openedAt: Long, val completed: Boolean, val completedAt: Long, val bookmarked: Boolean, val bookmarkedAt: Long)
