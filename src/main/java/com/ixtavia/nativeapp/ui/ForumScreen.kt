/*
 * The Forum tab keeps the submitted search, the typed draft, the chosen tag and the discover seed
 * in saved state, and reloads the first page whenever one of them, the account, the locale or the
 * refresh counter changes. Each reload stamps a fresh request id and resets the paging flags. The
 * search field feeds a debounced tag lookup and, on submit, a search history kept in shared
 * preferences. Extra pages come from LoadMorePosts, which gets the request id captured at tap
 * time. isCurrent compares that id with the account and locale. toggleReaction swaps the post the
 * server returns into the loaded page.
 */
package com.ixtavia.nativeapp.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import com.ixtavia.nativeapp.AppState
import com.ixtavia.nativeapp.data.FeedPage
import com.ixtavia.nativeapp.data.ForumFeedPolicy
import com.ixtavia.nativeapp.data.ForumPost
import com.ixtavia.nativeapp.data.TagSuggestion
import com.ixtavia.nativeapp.data.react
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The Forum tab: the latest or discover feed, narrowed by a tag or replaced by a search, paged
 * with LoadMorePosts. Signed-out readers load as "anonymous".
 */
@Composable
fun ForumScreen(
    state: AppState,
    onOpenPost: (String) -> Unit,
    onOpenProfile: (String) -> Unit,
    onNewPost: (String) -> Unit,
    onSignIn: () -> Unit,
) {
    val locale = state.locale
    val t = stringsFor(locale)
    val colors = axThemeColors
    val focus = LocalFocusManager.current
    val scope = rememberCoroutineScope()
    // Every signed-out viewer shares this key, so signing in or out changes it and restarts the
    // feed load below.
    val account = state.user?.id ?: "anonymous"
    val context = LocalContext.current
    val preferences = remember { context.getSharedPreferences("ixtavia-forum", Context.MODE_PRIVATE) }
    val history = remember {
        // A missing key gives an empty list. Splitting on '\n' reverses the joinToString("\n")
        // that search writes.
        mutableStateOf(preferences.getString("search-history", null)?.split('\n').orEmpty())
    }
    // These four survive configuration changes. query is the submitted search, draft is the live
    // field text, and an empty tag means no tag filter.
    val query = rememberSaveable { mutableStateOf("") }
    val draft = rememberSaveable { mutableStateOf("") }
    val tag = rememberSaveable { mutableStateOf("") }
    // Discover pages through a shuffle fixed by its seed; the latest feed has none.
    val seed = rememberSaveable { mutableStateOf<String?>(null) }
    val historyOpen = remember { mutableStateOf(false) }
    val writeMenu = remember { mutableStateOf(false) }
    val suggestions = remember { mutableStateOf(emptyList<TagSuggestion>()) }
    val feed = remember { mutableStateOf<LoadState<FeedPage>>(LoadState.Loading) }
    // Empty until the first load runs. It is compared against the id captured when Load more is
    // tapped.
    val requestId = remember { mutableStateOf("") }
    val moreError = remember { mutableStateOf("") }
    val loadingMore = remember { mutableStateOf(false) }
    // Bumped only by Retry, so the load effect reruns with otherwise unchanged keys.
    val refresh = remember { mutableIntStateOf(0) }

    // A new request id makes any page still loading for the old feed drop its result.
    LaunchedEffect(account, locale, query.value, tag.value, seed.value, refresh.intValue) {
        // Set before the awaited call, so a page request started against the previous feed already
        // holds an outdated id.
        requestId.value = UUID.randomUUID().toString()
        feed.value = LoadState.Loading
        moreError.value = ""
        loadingMore.value = false
        feed.value = try {
            // A non-empty query wins over tag and seed. For example, query "kotlin" calls
            // searchPosts and ignores the seed, while an empty query with tag "art" calls feed
            // with that tag.
            LoadState.Ready(
                if (query.value.isNotEmpty()) state.api.searchPosts(query.value)
                else state.api.feed(null, null, seed.value, tag.value.ifEmpty { null }),
            )
        } catch (e: Exception) {
            // Rethrown so an effect cancelled by a key change ends quietly instead of writing a
            // Failed state for a feed no longer shown.
            if (e is CancellationException) throw e
            LoadState.Failed(e.message ?: t.errorGeneric)
        }
    }
    // Tags matching what is typed, after a pause in typing.
    LaunchedEffect(draft.value) {
        // Trims first and then drops one leading "#", so " #ru" becomes "ru".
        val prefix = draft.value.trim().removePrefix("#")
        suggestions.value = emptyList()
        // Skipped when the field holds the text just submitted, which search sets, so no
        // suggestions pop up for a finished search.
        if (prefix.isEmpty() || draft.value == query.value) return@LaunchedEffect
        // Each keystroke restarts this effect and cancels the wait, so a lookup happens only after
        // 300 ms without typing. A failed lookup shows no suggestions.
        delay(300)
        suggestions.value = runCatching { state.api.tagSuggestions(prefix) }.getOrDefault(emptyList())
    }

    fun search(value: String) {
        // A null result from validSearch rejects the input and changes nothing.
        val valid = ForumFeedPolicy.validSearch(value) ?: return
        history.value = ForumFeedPolicy.recentSearches(history.value, valid)
        preferences.edit().putString("search-history", history.value.joinToString("\n")).apply()
        draft.value = valid
        // Setting query restarts the load effect. Clearing tag on the next line keeps a search and
        // a tag filter from being active together.
        query.value = valid
        tag.value = ""
        historyOpen.value = false
        // Losing focus also closes the history list through onFocusChanged.
        focus.clearFocus()
    }

    Column(Modifier.fillMaxSize().background(colors.canvas)) {
        Row(
            Modifier.fillMaxWidth().padding(start = 20.dp, top = 12.dp, end = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(t.forum, Modifier.weight(1f), color = colors.ink, style = MaterialTheme.typography.headlineMedium)
            Box {
                IconButton(onClick = { writeMenu.value = true }) {
                    Icon(Icons.Filled.Edit, t.newPost, tint = colors.gold)
                }
                DropdownMenu(expanded = writeMenu.value, onDismissRequest = { writeMenu.value = false }) {
                    DropdownMenuItem(
                        text = { Text(tr(locale, "Write a post", "写帖子", "Escribir publicación")) },
                        onClick = { writeMenu.value = false; onNewPost("post") },
                    )
                    DropdownMenuItem(
                        text = { Text(tr(locale, "Write an article", "写长文", "Escribir artículo")) },
                        onClick = { writeMenu.value = false; onNewPost("article") },
                    )
                }
            }
        }
        LazyColumn(
            contentPadding = PaddingValues(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            item {
                AxSegmentedRow(
                    listOf(false to t.latest, true to tr(locale, "Discover", "发现", "Descubrir")),
                    selected = seed.value != null,
                    onSelect = { seed.value = if (it) UUID.randomUUID().toString() else null },
                )
            }
            item {
                OutlinedTextField(
                    draft.value,
                    { draft.value = it },
                    Modifier.fillMaxWidth().onFocusChanged { historyOpen.value = it.isFocused },
                    label = { Text(t.search) },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                    keyboardActions = KeyboardActions(onSearch = { search(draft.value) }),
                    trailingIcon = {
                        IconButton(onClick = { search(draft.value) }) { Icon(AppSymbols.search, t.search) }
                    },
                )
            }
            // Past searches while the empty field has focus; tags matching the text once typing.
            if (historyOpen.value && draft.value.isEmpty()) items(history.value.size) { i ->
                Text(
                    history.value[i],
                    Modifier.fillMaxWidth().clickable(role = Role.Button) { search(history.value[i]) },
                    color = colors.inkSecondary,
                )
            }
            // Suggestions appear whenever the lookup has results, with or without focus.
            items(suggestions.value.size) { i ->
                val suggestion = suggestions.value[i]
                Text(
                    "#${suggestion.tag} · ${suggestion.uses}",
                    Modifier.fillMaxWidth().clickable(role = Role.Button) {
                        // Choosing a tag clears the search. Emptying draft also makes the
                        // suggestion effect clear this list.
                        query.value = ""
                        draft.value = ""
                        tag.value = suggestion.tag
                        historyOpen.value = false
                        focus.clearFocus()
                    },
                    color = colors.gold,
                )
            }
            // The chosen tag or search, tapped to go back to the whole feed.
            if (tag.value.isNotEmpty() || query.value.isNotEmpty()) item {
                Box(Modifier.clickable(role = Role.Button) { tag.value = ""; query.value = ""; draft.value = "" }) {
                    // The tag takes precedence in the label when both are set.
                    AxPillBadge((if (tag.value.isNotEmpty()) "#${tag.value}" else query.value) + "  ✕", AxPillTone.Gold)
                }
            }
            when (val current = feed.value) {
                LoadState.Loading -> item { CenteredLoading() }
                is LoadState.Failed -> item { FailureMessage(current.message, t.retry) { refresh.intValue++ } }
                is LoadState.Ready -> {
                    // Pinned posts come first, and distinctBy keeps the first copy, so a post that
                    // is both pinned and in the page appears once, in the pinned position. This
                    // also keeps the item keys below unique, which LazyColumn requires.
                    val posts = (current.value.pinned + current.value.posts).distinctBy { it.id }
                    if (posts.isEmpty()) item { EmptyMessage(t.noPublications) }
                    items(posts.size, key = { posts[it].id }) { i ->
                        ForumPostItem(
                            posts, locale, onOpenPost, query, draft, tag, focus, onOpenProfile, state, onSignIn,
                            scope, feed, historyOpen,
                        )(this, i)
                    }
                    if (moreError.value.isNotEmpty()) item { MetaText(moreError.value) }
                    // A null cursor means the end of the feed, so no button is shown.
                    current.value.nextCursor?.let { cursor ->
                        item {
                            // The button stays disabled while loadingMore is set. A feed reload
                            // also resets that flag.
                            AxSecondaryButton(t.loadMore, onClick = {
                                loadingMore.value = true
                                moreError.value = ""
                                scope.launch {
                                    // Gets the request id as it is now together with the live
                                    // requestId state, so isCurrent can tell whether the feed was
                                    // reloaded while this page was loading.
                                    LoadMorePosts(
                                        state, cursor, null, seed.value, tag.value.ifEmpty { null }, current, t,
                                        requestId.value, account, locale, requestId, feed, moreError, loadingMore,
                                    ).run()
                                }
                            }, Modifier.fillMaxWidth(), enabled = !loadingMore.value)
                        }
                    }
                }
            }
        }
    }
}

/** True while the request captured is still the feed's latest, for the same account and language. */
internal fun isCurrent(
    captured: String,
    state: AppState,
    account: String,
    currentLocale: String,
    requestId: MutableState<String>,
): Boolean = requestId.value == captured && (state.user?.id ?: "anonymous") == account && state.locale == currentLocale

/** Sets or clears the viewer's reaction and puts the post the server returns in the feed; signed out, asks to sign in. */
internal fun toggleReaction(
    state: AppState,
    onSignIn: () -> Unit,
    scope: CoroutineScope,
    feed: MutableState<LoadState<FeedPage>>,
    post: ForumPost,
    kind: String,
    active: Boolean,
) {
    // Signed out, it only asks for sign-in and makes no request.
    if (state.user == null) return onSignIn()
    scope.launch {
        // A failed reaction leaves the row as it was.
        val updated = runCatching { state.api.react(post.id, kind, !active) }.getOrNull() ?: return@launch
        // If the feed is loading or failed by the time the reply arrives, the reply is dropped.
        val page = (feed.value as? LoadState.Ready)?.value ?: return@launch
        // Replaces the post by id in both lists, since the same post can be both pinned and in the
        // page.
        fun List<ForumPost>.swap() = map { if (it.id == updated.id) updated else it }
        // Builds on the feed as it is when the reply arrives, not as it was at the tap.
        feed.value = LoadState.Ready(page.copy(pinned = page.pinned.swap(), posts = page.posts.swap()))
    }
}
