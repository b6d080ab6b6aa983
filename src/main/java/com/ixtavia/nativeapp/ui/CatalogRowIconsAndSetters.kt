/*
 * Renders the course row's small icons and label, and writes new values into the screen's Compose
 * state holders. Each icon takes its tint from the shared IxtaViaSurfaceColors and switches it on
 * a Boolean. Each setter assigns one holder, and composables that read it recompose.
 */
package com.ixtavia.nativeapp.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixtavia.nativeapp.data.CourseCatalog

// Small helpers for the course row's icons and label, and the setters that the screen uses
// for its remembered state.

@Composable private fun LibraryIcon(colors: IxtaViaSurfaceColors) =
    Icon(AppSymbols.library, null, Modifier.size(24.dp), tint = colors.muted)

// Click handler for a row label: passes the label on to the callback.
private fun labelClick(onLabel: (String) -> Unit, label: String): () -> Unit = { onLabel(label) }

/**
 * The theme's labelMedium style is copied with only the font size changed to 11sp, so its other
 * type settings stay.
 */
@Composable
private fun LabelText(text: String, colors: IxtaViaSurfaceColors) =
    Text(
        text,
        Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
        style = MaterialTheme.typography.labelMedium.copy(fontSize = 11.sp),
        color = colors.muted,
    )

/**
 * The description stays strings.bookmark either way, and only the tint shows the state.
 */
@Composable
private fun BookmarkIcon(strings: Strings, on: Boolean, colors: IxtaViaSurfaceColors) =
    Icon(
        AppSymbols.bookmark,
        strings.bookmark,
        Modifier.size(17.dp),
        tint = if (on) colors.gold else colors.muted,
    )

/**
 * Unlike BookmarkIcon, the Boolean comes before strings here. When on, the description is
 * removeComplete and the tint is ok; otherwise they are markComplete and muted.
 */
@Composable
private fun CompletionIcon(on: Boolean, strings: Strings, colors: IxtaViaSurfaceColors) =
    Icon(
        AppSymbols.checkCircle,
        if (on) strings.removeComplete else strings.markComplete,
        Modifier.size(17.dp),
        tint = if (on) colors.ok else colors.muted,
    )

// Setters for the catalog screen's remembered state holders.
private fun setQuery(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setFilter(state: MutableState<String>, value: String) {
    state.value = value
}

/**
 * The index is written through intValue as given, so callers must keep any range on it.
 */
private fun setSelectedIndex(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun setTracks(state: MutableState<List<String>>, value: List<String>) {
    state.value = value
}

private fun setCatalogLoad(state: MutableState<LoadState<CourseCatalog>>, value: LoadState<CourseCatalog>) {
    state.value = value
}
