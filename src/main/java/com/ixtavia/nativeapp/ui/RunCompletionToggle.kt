/*
 * Suspends while AppState toggles the completion mark for this course.
 */
package com.ixtavia.nativeapp.ui

import com.ixtavia.nativeapp.AppState

internal suspend fun runCompletionToggle(
    state: AppState,
    courseId: String,
) {
    state.toggleCourseCompleted(courseId)
}
