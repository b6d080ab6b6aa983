package com.ixtavia.nativeapp.data

data class CourseCatalog(
    val courses: List<Course>,
    val tracks: List<CourseTrack> = emptyList(),
) {
    /**
     * Carry artwork metadata from the device-local (bundled) catalog onto this
     * catalog. A course keeps its own preview band when it has one and takes
     * the local counterpart's otherwise. Tracks come from the local catalog
     * when this one has none.
     */
    fun withArtworkFrom(local: CourseCatalog): CourseCatalog {
        // When the local catalog has duplicate ids, the last course with that id wins.
        val localById = local.courses.associateBy { it.id }
        val merged = courses.map { course ->
            // Only a null band is filled; a blank band on this course is kept as is.
            course.copy(previewBand = course.previewBand ?: localById[course.id]?.previewBand)
        }
        return copy(
            courses = merged,
            tracks = tracks.ifEmpty { local.tracks },
        )
    }

    /**
     * The [visible] courses grouped into track sections, in the track order
     * declared by [tracks]. Each track takes the courses listed in that
     * track's model list plus the courses whose track is the same id;
     * the first matching track wins, so a course never repeats even when two
     * tracks both name it. Courses no section claims fall into one trailing
     * "unassigned" section.
     */
    fun sections(visible: List<Course>): List<CourseSection> {
        // Keyed by id, so all visible rows sharing an id are claimed together by one track.
        val remaining = visible.associateBy { it.id }.toMutableMap()
        val sections = buildList {
            tracks.forEach { track ->
                val matching = visible.filter { course ->
                    remaining.containsKey(course.id) && (
                        course.track == track.id || track.models.contains(course.id)
                    )
                }
                matching.forEach { remaining.remove(it.id) }
                // A track that claims no course gets no section.
                matching.takeIf { it.isNotEmpty() }?.let {
                    add(CourseSection(track.id, track, it))
                }
            }
        }.toMutableList()
        if (remaining.isNotEmpty()) {
            sections.add(
                CourseSection(
                    id = "unassigned",
                    track = null,
                    courses = visible.filter { remaining.containsKey(it.id) },
                ),
            )
        }
        return sections
    }
}
