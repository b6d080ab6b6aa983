/*
 * Acts as a one-argument course callback that passes its stored locale, current screen and back
 * stack state to openCourse.
 */
package com.ixtavia.nativeapp.ui

import androidx.compose.runtime.MutableState
import com.ixtavia.nativeapp.data.Course

internal class OpenCourseFromPageAction(
    private val locale: String,
    private val current: Screen,
    private val backStackDelegate: MutableState<List<Screen>>,
) : (Course) -> Unit {
    override fun invoke(course: Course) {
        // The course picked on the page is the only value supplied at call time.
        openCourse(locale, current, backStackDelegate, course)
    }
}
