package com.ixtavia.nativeapp.data

/**
 * A track of the catalog: its texts and the ids of the courses (models) it lists, in order.
 */
data class CourseTrack(
    val id: String, val discipline: String, val title: String, val summary: String,
    val levelLabel: String, val models: List<String>
)
