/*
 * Turns the top-level openCourse call into a course callback whose other arguments are fixed when
 * it is constructed.
 */
package com.ixtavia.nativeapp.ui

import androidx.compose.runtime.MutableState
import com.ixtavia.nativeapp.data.Course

internal class OpenCourseAction(
    private val locale: String,
    private val current: Screen,
    private val backStackDelegate: MutableState<List<Screen>>,
) : (Course) -> Unit {
    override fun invoke(course: Course) {
        // Only the course changes between calls.
        openCourse(locale, current, backStackDelegate, course)
    }
}
