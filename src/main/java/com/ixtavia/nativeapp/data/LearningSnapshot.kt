package com.ixtavia.nativeapp.data

/**
 * One owner's learning records and the changes not yet sent; decode gives the empty snapshot on failure.
 */
data class LearningSnapshot(val records: List<LearningRecord> = emptyList(), val queue: List<LearningChange> = emptyList())
