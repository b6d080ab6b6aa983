/*
 * Fills a lazy list with the course catalog in a fixed order: an optional featured lab card, an
 * optional learning-track overview, a bordered header for earlier courses, those courses when
 * expanded, and then each section's optional track heading followed by its courses. Every course
 * row gets the same search query, search history, focus manager, coroutine scope and preferences,
 * so typing or opening a course in any row acts on one shared state. The expanded flag is read
 * while the list is built, so changing coursesOpenState rebuilds these rows. The track overview
 * scrolls to indexes from sectionIndex, which land on the right section only if they count items
 * in the order emitted here.
 */
package com.ixtavia.nativeapp.ui

import android.content.SharedPreferences
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.unit.dp
import com.ixtavia.nativeapp.AppState
import com.ixtavia.nativeapp.data.Course
import com.ixtavia.nativeapp.data.CourseSection
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun LazyListScope.buildCatalogContent(
    showFeatured: Boolean,
    showLearningTracks: Boolean,
    earlierCourses: List<Course>,
    sections: List<CourseSection>,
    locale: String,
    onChemistryLabClick: () -> Unit,
    learningTracks: List<CourseSection>,
    learningTracksOpenState: MutableState<Boolean>,
    preferences: SharedPreferences,
    sectionIndex: Map<String, Int>,
    scope: CoroutineScope,
    listState: LazyListState,
    colors: IxtaViaSurfaceColors,
    coursesOpenState: MutableState<Boolean>,
    strings: Strings,
    appState: AppState,
    searchQuery: MutableState<String>,
    focusManager: FocusManager,
    onCourseClick: (Course) -> Unit,
    searchHistory: MutableState<List<String>>,
    historyVisible: MutableState<Boolean>
) {
    // Each fixed item gets a constant string key, so Compose keeps its state when the rows around
    // it appear or disappear.
    if (showFeatured) {
        item(key = "chemistry-lab-featured") {
            ChemistryLabCard(locale = locale, onOpen = onChemistryLabClick)
        }
    }
    if (showLearningTracks) {
        item(key = "learning-tracks") {
            // Toggling flips the state first, then saves that new value, so the stored preference
            // matches what is shown. A section id not in sectionIndex is ignored. A found index
            // is used as an item position in this list.
            LearningTrackOverview(
                sections = learningTracks,
                open = learningTracksOpenState.value,
                locale = locale,
                onToggle = {
                    learningTracksOpenState.value = !learningTracksOpenState.value
                    preferences.edit().putBoolean("learning-tracks-open", learningTracksOpenState.value).apply()
                },
                onTrack = { sectionId ->
                    sectionIndex[sectionId]?.let { targetIndex ->
                        scope.launch { listState.animateScrollToItem(targetIndex) }
                    }
                }
            )
        }
    }
    // The header is added only when there is at least one earlier course.
    if (earlierCourses.isNotEmpty()) {
        item(key = "earlier-courses") {
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 0.dp, vertical = 8.dp),
                shape = RoundedCornerShape(14.dp),
                color = colors.tray,
                border = BorderStroke(1.dp, colors.line)
            ) {
                EarlierLessonsHeader(
                    expandedState = coursesOpenState,
                    lang = locale,
                    earlierCourses = earlierCourses,
                    colors = colors
                )
            }
        }
    }
    // Only the open flag gates these rows, so if it is true while earlierCourses is empty, count
    // is 0 and nothing is added below the missing header.
    if (coursesOpenState.value) {
        // CatalogItemContentNested returns a builder that is called at once with this item scope
        // and the row index, and each row's key comes from earlierCourseKey applied through
        // CatalogItemKeyNested.
        items(
            count = earlierCourses.size,
            key = CatalogItemKeyNested(::earlierCourseKey, earlierCourses),
        ) { index ->
            CatalogItemContentNested(
                items = earlierCourses,
                locale = locale,
                t = strings,
                state = appState,
                query = searchQuery,
                coroutineScope = scope,
                preferences = preferences,
                focus = focusManager,
                onOpenLesson = onCourseClick,
                searchHistory = searchHistory,
                searchFocused = historyVisible
            )(this, index)
        }
    }

    // Here index is the section's position in sections, as passed to CourseTrackItem, not its item
    // position in the list. The key "track-" plus the section id means section ids must be
    // distinct, since a lazy list rejects duplicate keys.
    sections.forEachIndexed { index, section ->
        section.track?.let { track ->
            item(key = "track-${section.id}") {
                CourseTrackItem(index = index, track = track, colors = colors)
            }
        }
        // A section with no courses adds zero rows here, but its track heading above is still
        // shown if it has one.
        items(
            count = section.courses.size,
            key = CatalogItemKey(::courseKey, section.courses),
        ) { courseIndex ->
            CatalogItemContent(
                items = section.courses,
                locale = locale,
                t = strings,
                state = appState,
                query = searchQuery,
                coroutineScope = scope,
                preferences = preferences,
                focus = focusManager,
                onOpenLesson = onCourseClick,
                searchHistory = searchHistory,
                searchFocused = historyVisible
            )(this, courseIndex)
        }
    }
}
