package com.ixtavia.nativeapp.data

/**
 * track is nullable, so callers must handle sections without one.
 */
data class CourseSection(val id: String, val track: CourseTrack?, val courses: List<Course>)
