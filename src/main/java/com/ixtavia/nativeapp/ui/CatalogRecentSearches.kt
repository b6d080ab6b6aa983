/*
 * Provides a stable row key for courses and draws the recent-searches section from caller-owned
 * state. The section reads the shared recentSearches list on each recomposition, so any change to
 * that state redraws the rows. Clear empties the list and removes the persisted "search-history"
 * entry. Tapping a row puts its text in the shared query state, then passes the item and shared
 * states to recordSearch.
 */
package com.ixtavia.nativeapp.ui

import android.content.SharedPreferences
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.ixtavia.nativeapp.data.Course

// Stable list key for a course row.
internal fun courseKey(course: Course): Any = "course-" + course.id

// Recent-searches section: a header with a "Clear" action and one clickable row per saved query.
@Composable
internal fun recentSearchesContent(language: String, colors: IxtaViaSurfaceColors, searchHistoryPreferences: SharedPreferences, recentSearches: MutableState<List<String>>, query: MutableState<String>, focusManager: FocusManager, historyVisible: MutableState<Boolean>) {
    Column(modifier = Modifier.padding(vertical = 8.dp)) {
        Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            // The weight(1f) title takes all spare width, pushing the Clear action to the right
            // edge.
            Text(tr(language, "RECENT SEARCHES", "最近搜索", "BÚSQUEDAS RECIENTES"), style = MaterialTheme.typography.labelSmall, color = colors.muted, modifier = Modifier.weight(1f))
            // The callback is remembered with searchHistoryPreferences as its key, so one lambda
            // instance is reused across recompositions until the preferences object changes.
            val clearRecentSearches = remember(searchHistoryPreferences) { {
                // The in-memory list is cleared first so the rows vanish right away, while apply()
                // writes the removal asynchronously.
                recentSearches.value = emptyList()
                searchHistoryPreferences.edit().remove("search-history").apply()
            } }
            // The clip comes before clickable so the ripple follows the rounded corners, and the
            // padding after it enlarges the touch area.
            Text(tr(language, "Clear", "清除", "Borrar"), style = MaterialTheme.typography.labelMedium, color = colors.gold, modifier = Modifier.clip(RoundedCornerShape(6.dp)).clickable(onClick = clearRecentSearches).padding(horizontal = 6.dp, vertical = 2.dp))
        }
        // Rows follow the stored list order; an empty list leaves only the header.
        recentSearches.value.forEach { item ->
            val selectRecent = remember(query, item, searchHistoryPreferences, focusManager) { {
                // The query is set before recordSearch runs, so the field already shows the chosen
                // text.
                query.value = item
                recordSearch(searchHistoryPreferences, focusManager, recentSearches, historyVisible, item)
            } }
            Row(modifier = Modifier.fillMaxWidth().clickable(onClick = selectRecent).padding(horizontal = 16.dp, vertical = 9.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // The icon has no content description because the text beside it carries the
                // meaning.
                Icon(Icons.Filled.Search, contentDescription = null, modifier = Modifier.size(15.dp), tint = colors.muted)
                // Long queries are cut to one ellipsized line, so every row keeps the same height.
                Text(item, style = MaterialTheme.typography.bodyMedium, color = colors.ink, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
    }
}
