package com.ixtavia.nativeapp.data

/**
 * Equality compares all six fields, and models order counts.
 */
data class CourseTrack(
    val id: String, val discipline: String, val title: String, val summary: String,
    val levelLabel: String, val models: List<String>
)
