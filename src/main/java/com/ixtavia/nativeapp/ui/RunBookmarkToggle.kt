/*
 * Suspends while AppState toggles the bookmark for this course.
 */
package com.ixtavia.nativeapp.ui

import com.ixtavia.nativeapp.AppState

internal suspend fun runBookmarkToggle(
    state: AppState,
    courseId: String,
) {
    state.toggleCourseBookmark(courseId)
}
