/*
 * Opens the captured course and, when the query is not blank, first passes it to recordSearch with
 * the held preferences, focus manager and states.
 */
package com.ixtavia.nativeapp.ui

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import com.ixtavia.nativeapp.data.Course

internal class OpenLessonActionNested(
    private val onOpenLesson: (Course) -> Unit,
    private val course: Course,
    private val queryState: MutableState<String>,
    private val preferences: SharedPreferences,
    private val focus: FocusManager,
    private val searchHistoryState: MutableState<List<String>>,
    private val searchFocusedState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // A query of only spaces like "   " skips recordSearch, but onOpenLesson still runs
        // afterwards.
        if (queryState.value.isNotBlank()) {
            recordSearch(preferences, focus, searchHistoryState, searchFocusedState, queryState.value)
        }
        onOpenLesson(course)
    }
}
