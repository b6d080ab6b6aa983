/*
 * Renders one catalog row for a lazy list in the same way as the non-nested content, but wires in
 * the Nested action classes. invoke resolves the course at the index and gives CourseRow its
 * learning record and the offline library. Each callback object is remembered against the values
 * it captures, so recomposition with unchanged keys keeps the same instances.
 */
package com.ixtavia.nativeapp.ui

import android.content.SharedPreferences
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusManager
import com.ixtavia.nativeapp.AppState
import com.ixtavia.nativeapp.data.Course
import kotlinx.coroutines.CoroutineScope

class CatalogItemContentNested(
    private val items: List<Course>,
    private val locale: String,
    private val t: Strings,
    private val state: AppState,
    private val query: MutableState<String>,
    private val coroutineScope: CoroutineScope,
    private val preferences: SharedPreferences,
    private val focus: FocusManager,
    private val onOpenLesson: (Course) -> Unit,
    private val searchHistory: MutableState<List<String>>,
    private val searchFocused: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(
        lazyItemScope: LazyItemScope,
        index: Int,
    ) {
        // Indexing throws if index is outside items, so the lazy list's item count has to stay
        // within items.size.
        val course = items[index]

        CourseRow(
            course = course,
            locale = locale,
            labels = t,
            record = state.learningRecords[course.id],
            library = state.offline,
            onTagClick = remember(query) { SetQueryFromTagNested(query) },
            onBookmark = remember(coroutineScope, state, course) {
                // Course is part of the remember keys, so when the slot shows another course, the
                // bookmark action is rebuilt for that course.
                ToggleBookmarkActionNested(coroutineScope, state, course)
            },
            onToggleComplete = remember(coroutineScope, state, course) {
                ToggleCourseCompletedActionNested(coroutineScope, state, course)
            },
            onClick = remember(query, preferences, focus, onOpenLesson, course) {
                // The click action receives the query, history and focus states so it can act on
                // search state while opening the lesson.
                OpenLessonActionNested(
                    onOpenLesson = onOpenLesson,
                    course = course,
                    queryState = query,
                    preferences = preferences,
                    focus = focus,
                    searchHistoryState = searchHistory,
                    searchFocusedState = searchFocused,
                )
            },
        )
    }
}
