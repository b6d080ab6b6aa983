/*
 * Click handler that toggles the captured course's completed flag through AppState by id, inside a
 * coroutine launched in scope.
 */
package com.ixtavia.nativeapp.ui

import com.ixtavia.nativeapp.AppState
import com.ixtavia.nativeapp.data.Course
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ToggleCourseCompletedActionNested(
    private val scope: CoroutineScope,
    private val state: AppState,
    private val course: Course
) : () -> Unit {
    override fun invoke() {
        // Returns at once, and the toggle is cancelled along with scope.
        scope.launch { state.toggleCourseCompleted(course.id) }
    }
}
