/*
 * Draws the catalog's search row: a leading icon, a single-line text field with a placeholder
 * drawn beneath it while the query is empty, and a clear icon that appears once the query has
 * text. The field writes each edit into the shared query state and mirrors its focus into
 * searchFocused. The keyboard's search key passes the current query, preferences, history and
 * focus state to recordSearch. Small private helpers set or null a filter state while dropping
 * focus, and bump an int counter.
 */
package com.ixtavia.nativeapp.ui

import android.content.SharedPreferences
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

// Search row of the catalog screen: the query field with its placeholder
// and a clear button that shows once the query is not empty.
@Composable
internal fun catalogSearchField(
    colors: IxtaViaSurfaceColors,
    strings: Strings,
    query: MutableState<String>,
    focusManager: FocusManager,
    preferences: SharedPreferences,
    searchHistory: MutableState<List<String>>,
    searchFocused: MutableState<Boolean>
) {
    Row(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            imageVector = Icons.Filled.Search,
            contentDescription = null,
            tint = colors.muted,
            modifier = Modifier.size(16.dp)
        )
        // Weight 1f gives this box all the width the two icons leave, which keeps the clear icon
        // pinned to the row's end. The box also stacks the placeholder and the field in the same
        // spot.
        Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.CenterStart) {
            // The placeholder is composed before the field, so the field sits on top of it. Typing
            // a single character hides it on the next recomposition.
            if (query.value.isEmpty()) {
                Text(
                    text = strings.searchCourses,
                    style = MaterialTheme.typography.bodyMedium,
                    color = colors.muted,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
            // onFocusChanged keeps searchFocused equal to the field's real focus. ImeAction.Search
            // makes the keyboard show a search key, and only that key fires onSearch, not each
            // edit.
            BasicTextField(
                value = query.value,
                onValueChange = { query.value = it },
                modifier = Modifier
                    .fillMaxWidth()
                    .onFocusChanged { searchFocused.value = it.isFocused },
                singleLine = true,
                textStyle = MaterialTheme.typography.bodyMedium.copy(color = colors.ink),
                cursorBrush = SolidColor(colors.gold),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(
                    onSearch = { recordSearch(preferences, focusManager, searchHistory, searchFocused, query.value) }
                )
            )
        }
        // The clear icon exists only while the query is non-empty, so it disappears as soon as its
        // own click empties the query.
        if (query.value.isNotEmpty()) {
            Icon(
                imageVector = Icons.Filled.Close,
                contentDescription = strings.cancel,
                tint = colors.muted,
                modifier = Modifier
                    .size(17.dp)
                    .clip(RoundedCornerShape(999.dp))
                    .clickable {
                        // Emptying the query also brings back the placeholder and removes this
                        // icon.
                        query.value = ""
                        searchFocused.value = false
                        // Dropping focus fires the field's onFocusChanged, which writes false into
                        // searchFocused again, so both paths agree.
                        focusManager.clearFocus()
                    }
            )
        }
    }
}

// Clears the selected filter and drops the keyboard focus.
private fun clearFilter(focusManager: FocusManager, selectedFilter: MutableState<String?>) {
    selectedFilter.value = null
    focusManager.clearFocus()
}

// Selects the given filter and drops the keyboard focus.
private fun selectFilter(filter: String, focusManager: FocusManager, selectedFilter: MutableState<String?>) {
    selectedFilter.value = filter
    focusManager.clearFocus()
}

/**
 * Adds one to a Compose int state, so readers of intValue recompose. For example, 3 becomes 4, and
 * Int.MAX_VALUE wraps to Int.MIN_VALUE.
 */
private fun incrementCounter(counter: MutableIntState) {
    counter.intValue += 1
}
