package com.ixtavia.nativeapp.data

/**
 * Both lists default to empty, so decode can return this on failure.
 */
data class LearningSnapshot(val records: List<LearningRecord> = emptyList(), val queue: List<LearningChange> = emptyList())
