/*
 * Renders the course catalog screen: a header row, a search field with a saved-history dropdown,
 * discipline tabs, and a lazily built list of filtered courses. Course data starts from a bundled
 * asset for the locale, falling back to the offline cache. A network fetch, restarted whenever
 * refreshKey or the locale changes, then replaces it or falls back again. refreshKey is the shared
 * trigger: refresh and retry increment it, which reruns both the learning sync and the catalog
 * fetch. Search history and the learning-tracks-open flag live in one private SharedPreferences
 * file, and recordSearch writes the history back as a JSON array.
 */
package com.ixtavia.nativeapp.ui

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex

import com.ixtavia.nativeapp.AppState
import com.ixtavia.nativeapp.data.Course
import com.ixtavia.nativeapp.data.CourseCatalog
import com.ixtavia.nativeapp.data.ForumJson

import java.util.concurrent.CancellationException
import org.json.JSONArray

/**
 * Order sets the tab order after "All"; each value is compared for exact equality with
 * course.discipline, so it must match those values.
 */
private val DISCIPLINES = listOf("math", "physics", "chemistry", "biology", "informatics")

@Composable
fun CatalogScreen(
    state: AppState,
    onOpenLesson: (Course) -> Unit,
    onOpenChemistryLab: () -> Unit,
    onSignIn: () -> Unit,
    onOpenTracking: () -> Unit,
) {
    val context = LocalContext.current
    val focusManager = LocalFocusManager.current
    val locale = state.locale
    val strings = stringsFor(locale)
    val colors = axThemeColors
    // Kept as a MutableState object rather than a delegate because helpers both read and write it;
    // rememberSaveable keeps the text across configuration changes.
    val searchQuery = rememberSaveable { mutableStateOf("") }
    var selectedDiscipline by rememberSaveable { mutableStateOf<String?>(null) }
    // Not saveable; incrementing it restarts every LaunchedEffect keyed on intValue.
    val refreshKey = remember { mutableIntStateOf(0) }
    val historyVisible = remember { mutableStateOf(false) }
    // The same private file holds the search history and whether the learning tracks are open.
    val preferences = remember { context.getSharedPreferences("ixtavia-catalog", Context.MODE_PRIVATE) }
    // Each stored entry is trimmed, and entries that end up empty or longer than 80 characters are
    // dropped before keeping the first 10. For example, ["  ab ", ""] loads as ["ab"]. A malformed
    // or missing JSON string gives an empty history instead of throwing.
    val searchHistory = remember {
        mutableStateOf(
            runCatching {
                val array = JSONArray(preferences.getString("search-history", "[]"))
                (0 until array.length()).mapNotNull { index ->
                    array.optString(index).trim().takeIf { it.length in 1..80 }
                }.take(10)
            }.getOrDefault(emptyList()),
        )
    }
    // Recomputed on each locale change; a null offline store yields an empty list.
    val cachedOfflineCatalog = remember(locale) { state.offline?.catalog(locale).orEmpty() }
    val curatedCatalog = remember(locale) {
        // Only "zh" has its own asset; every other locale reads the English one.
        val catalogLocale = if (locale == "zh") "zh" else "en"
        runCatching {
            // If the asset cannot be opened or parsed, the fallback catalog holds only the cached
            // offline courses.
            context.assets.open("catalog/$catalogLocale.json").use { stream ->
                ForumJson.catalog(
                    stream.bufferedReader().readText(),
                    locale == "zh",
                )
            }
        }.getOrDefault(CourseCatalog(cachedOfflineCatalog))
    }
    // The stored flag is read only on first composition; after that the saved state wins.
    val learningTracksOpen = rememberSaveable { mutableStateOf(initialLearningTracksOpen(preferences)) }
    // Starting as Ready when bundled courses exist shows content before the network answers; the
    // state resets when the locale changes.
    var catalogState by remember(locale) {
        mutableStateOf<LoadState<CourseCatalog>>(
            if (curatedCatalog.courses.isNotEmpty()) LoadState.Ready(curatedCatalog) else LoadState.Loading,
        )
    }
    val learningUserId = state.user?.id
    // Resetting on user or locale change collapses the ongoing group for a new learner.
    val ongoingExpanded = remember(learningUserId, locale) { mutableStateOf(false) }
    var refreshFailed by remember(locale) { mutableStateOf(false) }
    val scrollScope = rememberCoroutineScope()
    val listState = rememberLazyListState()
    // Learning data is resynced when the signed-in user changes or a refresh is requested.
    LaunchedEffect(learningUserId, refreshKey.intValue) { state.syncLearning() }
    LaunchedEffect(refreshKey.intValue, locale) {
        // Clears a failure left by an earlier attempt before the new fetch starts.
        refreshFailed = false
        // The spinner replaces the list only when nothing is bundled, so a refresh keeps the
        // current courses visible.
        if (curatedCatalog.courses.isEmpty()) {
            catalogState = LoadState.Loading
        }
        runCatching { state.api.catalog() }.onSuccess {
            // The result is applied only if the app locale still equals the one this run started
            // with.
            if (state.locale == locale) {
                // The fetched catalog is merged with artwork from the bundled catalog.
                catalogState = LoadState.Ready(it.withArtworkFrom(curatedCatalog))
            }
        }.onFailure {
            // A fetch cancelled by a newer refresh or retry is no failure.
            if (it is CancellationException) throw it
            // Same locale guard as on success, so a late failure cannot overwrite another locale's
            // state.
            if (state.locale == locale) {
                refreshFailed = true
                // On failure, an error is shown only when there is neither an offline cache nor a
                // bundled catalog, which stays shown. Otherwise the cached courses are shown with
                // the bundled tracks, and refreshFailed stays set.
                catalogState = if (cachedOfflineCatalog.isEmpty()) {
                    // Keeping catalogState means whatever is already shown stays, including an
                    // earlier successful fetch.
                    if (curatedCatalog.courses.isNotEmpty()) catalogState else LoadState.Failed(it.message ?: strings.errorGeneric)
                } else {
                    LoadState.Ready(
                        CourseCatalog(cachedOfflineCatalog, curatedCatalog.tracks)
                            .withArtworkFrom(curatedCatalog),
                    )
                }
            }
        }
    }
    // Also runs on first composition; any tab or query change jumps the list back to the top.
    LaunchedEffect(selectedDiscipline, searchQuery.value) { listState.scrollToItem(0) }
    // A Box lets the history dropdown overlay the column below it.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(colors.canvas),
    ) {
        Column(
            modifier = Modifier.fillMaxSize(),
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 20.dp, top = 12.dp, end = 10.dp, bottom = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Row(
                    modifier = Modifier.weight(1f),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = strings.visualizations,
                        color = colors.ink,
                        style = MaterialTheme.typography.headlineMedium,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // The badge counts the cached offline courses, not the courses currently
                    // shown.
                    if (cachedOfflineCatalog.isNotEmpty()) {
                        AxPillBadge(
                            "${cachedOfflineCatalog.size} ${tr(locale, "offline", "本机", "sin conexión")}",
                            AxPillTone.Neutral,
                        )
                    }
                }
                // The chip is shown to signed-out users too; for them, tapping it leads to
                // sign-in.
                if (state.trackingEnabled || state.user == null) {
                    Surface(
                        modifier = Modifier
                            .height(34.dp)
                            .clip(RoundedCornerShape(999.dp))
                            .clickable(role = Role.Button) {
                                onTrackingChipClick(focusManager, state, onSignIn, onOpenTracking)
                            },
                        shape = RoundedCornerShape(999.dp),
                        color = colors.goldSoft,
                        border = BorderStroke(1.dp, colors.gold.copy(alpha = 0.45f)),
                    ) {
                        trackingChipContent(colors, locale)
                    }
                }
                // Incrementing the key restarts the fetch and sync effects above.
                IconButton(onClick = { onRefreshClick(refreshKey) }) {
                    refreshIconContent(strings, colors)
                }
            }
            // This notice depends only on courseUpdateReady and stays until that flag changes.
            if (state.courseUpdateReady) {
                Text(
                    tr(
                        locale,
                        "Updated offline lessons downloaded. Restart the app when ready to switch.",
                        "离线课程更新已就绪，重启应用后生效。",
                        "Lecciones sin conexión actualizadas. Reinicia la aplicación cuando quieras aplicarlas.",
                    ),
                    color = colors.gold,
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.padding(horizontal = 20.dp, vertical = 4.dp),
                )
            }
            Column(modifier = Modifier.fillMaxWidth()) {
                Surface(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 20.dp, vertical = 4.dp)
                        .height(38.dp),
                    shape = RoundedCornerShape(999.dp),
                    color = colors.tray,
                    border = BorderStroke(1.dp, colors.line),
                ) {
                    // The field shares the preferences and history state with recordSearch and the
                    // dropdown.
                    catalogSearchField(colors, strings, searchQuery, focusManager, preferences, searchHistory, historyVisible)
                }
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .horizontalScroll(rememberScrollState())
                        .padding(horizontal = 12.dp),
                    horizontalArrangement = Arrangement.spacedBy(2.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Clearing focus first dismisses the keyboard before the list is refiltered.
                    UnderlineTab(strings.all, selectedDiscipline == null) {
                        focusManager.clearFocus()
                        selectedDiscipline = null
                    }
                    DISCIPLINES.forEach { discipline ->
                        UnderlineTab(sectionLabel(locale, discipline, strings.all), selectedDiscipline == discipline) {
                            focusManager.clearFocus()
                            selectedDiscipline = discipline
                        }
                    }
                }
            }
            HorizontalDivider(color = colors.line)
            when (val current = catalogState) {
                LoadState.Loading -> CenteredLoading()
                is LoadState.Failed -> FailureMessage(current.message, strings.retry) {
                    onRetryClick(refreshKey)
                }
                is LoadState.Ready -> {
                    // A leading "#" is dropped, so "#optics" matches a tag "optics" like "optics"
                    // does.
                    val query = searchQuery.value.trim().removePrefix("#")
                    // A course passes when its discipline matches the tab (or All is selected) and
                    // a blank query or a case-insensitive substring match in the display title,
                    // English title, summary or any tag.
                    val filteredCourses = current.value.courses.filter { course ->
                        (selectedDiscipline == null || course.discipline == selectedDiscipline) &&
                            (query.isBlank() ||
                                course.displayTitle(locale).contains(query, ignoreCase = true) ||
                                course.english?.contains(query, ignoreCase = true) == true ||
                                course.summary.contains(query, ignoreCase = true) ||
                                course.tags.any { it.contains(query, ignoreCase = true) })
                    }
                    // Ongoing courses are grouped only for signed-in users with personalization
                    // ready and no active search; otherwise every filtered course stays in the
                    // library.
                    val ongoing = if (state.user == null || !state.personalizationReady || query.isNotBlank()) {
                        emptyList()
                    } else {
                        filteredCourses.filter {
                            state.personalization.shouldFold(it.learningAge, state.learnerAge, locale)
                        }
                    }
                    // Removing ongoing courses keeps any course from being listed twice.
                    val libraryCourses = filteredCourses.filterNot { it in ongoing }
                    val sections = current.value.sections(libraryCourses)
                    val libraryTracks = sections.filter { it.track != null }
                    // The track shelf is one list item, shown only when some section has a track
                    // and the query is blank.
                    val trackShelfCount = if (libraryTracks.isNotEmpty() && query.isBlank()) 1 else 0
                    // The check works both ways: "titr" matches inside "titration", and "chemistry
                    // lab 2" contains "chemistry lab", so either shows the lab entry.
                    val chemistryEntryCount = if (
                        selectedDiscipline == "chemistry" ||
                        (query.isNotBlank() &&
                            listOf("chemistry lab", "titration", "滴定", "化学实验", "laboratorio").any {
                                it.contains(query, ignoreCase = true) || query.contains(it, ignoreCase = true)
                            })
                    ) 1 else 0
                    // First list index of each section, used to scroll to it.
                    var nextIndex = chemistryEntryCount + trackShelfCount +
                        if (ongoing.isNotEmpty()) 1 + (if (ongoingExpanded.value) ongoing.size else 0) else 0
                    // Offsets must match the items buildCatalogContent emits, or section jumps
                    // land on the wrong row. Example: lab entry 1, shelf 1, three collapsed
                    // ongoing courses add 1 header, so the first section starts at 3. If that
                    // section has a track and 4 courses, the next one starts at 3 + 4 + 1 = 8.
                    val sectionIndex = sections.associate { section ->
                        val start = nextIndex
                        nextIndex += section.courses.size + (if (section.track == null) 0 else 1)
                        section.id to start
                    }
                    // A matching lab entry alone keeps the list visible even when no course
                    // matches.
                    if (filteredCourses.isEmpty() && chemistryEntryCount == 0) {
                        EmptyMessage(strings.emptySearch)
                    } else {
                        LazyColumn(
                            modifier = Modifier.fillMaxSize(),
                            state = listState,
                            contentPadding = PaddingValues(start = 20.dp, top = 8.dp, end = 20.dp, bottom = 28.dp),
                        ) {
                            // The counts are passed as flags because each entry contributes at
                            // most one item.
                            buildCatalogContent(
                                chemistryEntryCount != 0,
                                trackShelfCount != 0,
                                ongoing,
                                sections,
                                locale,
                                onOpenChemistryLab,
                                libraryTracks,
                                learningTracksOpen,
                                preferences,
                                sectionIndex,
                                scrollScope,
                                listState,
                                colors,
                                ongoingExpanded,
                                strings,
                                state,
                                searchQuery,
                                focusManager,
                                onOpenLesson,
                                searchHistory,
                                historyVisible,
                            )
                        }
                    }
                }
            }
        }
        // The dropdown needs both the visible flag and at least one entry; zIndex and the 98dp top
        // padding draw it over the content below the search field.
        if (historyVisible.value && searchHistory.value.isNotEmpty()) {
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 20.dp, top = 98.dp, end = 20.dp)
                    .zIndex(10f),
                shape = RoundedCornerShape(16.dp),
                color = colors.core,
                border = BorderStroke(1.dp, colors.lineStrong),
                shadowElevation = 10.dp,
            ) {
                // The dropdown gets the same state objects as the search field, so picking an
                // entry can change the query and hide the list.
                recentSearchesContent(locale, colors, preferences, searchHistory, searchQuery, focusManager, historyVisible)
            }
        }
    }
}

/**
 * When nothing is stored, the learning tracks start closed.
 */
private fun initialLearningTracksOpen(preferences: SharedPreferences): Boolean =
    preferences.getBoolean("learning-tracks-open", false)

/**
 * Puts a finished search first in the history (no repeats, at most 10, as the history is read
 * back) and closes the history dropdown.
 */
internal fun recordSearch(
    preferences: SharedPreferences,
    focusManager: FocusManager,
    searchHistory: MutableState<List<String>>,
    historyVisible: MutableState<Boolean>,
    query: String,
) {
    // The entry is trimmed before the length check and the duplicate check, the same way loading
    // trims it.
    val entry = query.trim()
    // Entries that are empty or longer than 80 characters are not stored, but the dropdown still
    // closes and focus still clears.
    if (entry.length in 1..80) {
        // Duplicates are matched ignoring case, and the new spelling replaces the old one at the
        // front. For example, ["Optics", "waves"] plus " optics " becomes ["optics", "waves"].
        searchHistory.value = (listOf(entry) + searchHistory.value.filterNot { it.equals(entry, ignoreCase = true) }).take(10)
        // apply() writes in the background, so the in-memory list updates before the file does.
        preferences.edit().putString("search-history", JSONArray(searchHistory.value).toString()).apply()
    }
    historyVisible.value = false
    focusManager.clearFocus()
}

@Composable
private fun trackingChipContent(colors: IxtaViaSurfaceColors, locale: String) {
    // The English and Spanish labels are the same word; only Chinese differs.
    Text(
        tr(locale, "Test", "测试", "Test"),
        Modifier.padding(horizontal = 12.dp, vertical = 7.dp),
        style = MaterialTheme.typography.labelMedium,
        color = colors.gold,
    )
}

@Composable
private fun refreshIconContent(strings: Strings, colors: IxtaViaSurfaceColors) {
    // strings.refresh serves as the content description for accessibility.
    Icon(Icons.Filled.Refresh, strings.refresh, tint = colors.muted)
}

private fun onTrackingChipClick(
    focusManager: FocusManager,
    state: AppState,
    onSignIn: () -> Unit,
    onOpenTracking: () -> Unit,
) {
    // Focus is cleared first so the keyboard closes before navigating away.
    focusManager.clearFocus()
    if (state.user == null) onSignIn() else onOpenTracking()
}

private fun onRetryClick(refreshKey: MutableIntState) {
    // Shares the counter with refresh, so a retry reruns both the catalog fetch and the learning
    // sync.
    refreshKey.intValue += 1
}

private fun onRefreshClick(refreshKey: MutableIntState) {
    // Increments the same key as retry; only a change in its value matters, not the value itself.
    refreshKey.intValue += 1
}
