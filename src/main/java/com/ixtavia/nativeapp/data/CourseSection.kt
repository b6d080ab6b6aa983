package com.ixtavia.nativeapp.data

/**
 * One section of the catalog: a track with its courses, or, with a null track, the courses no track claims.
 */
data class CourseSection(val id: String, val track: CourseTrack?, val courses: List<Course>)
