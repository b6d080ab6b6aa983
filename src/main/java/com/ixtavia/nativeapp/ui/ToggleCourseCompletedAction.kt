/*
 * Click handler that launches a coroutine in scope to toggle the captured course's completed flag
 * in AppState by its id.
 */
package com.ixtavia.nativeapp.ui

import com.ixtavia.nativeapp.AppState
import com.ixtavia.nativeapp.data.Course
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ToggleCourseCompletedAction(
    private val scope: CoroutineScope,
    private val state: AppState,
    private val course: Course
) : () -> Unit {
    override fun invoke() {
        // Returns at once without waiting for the toggle to finish.
        scope.launch { state.toggleCourseCompleted(course.id) }
    }
}
