/*
 * Renders one feed row by looking up the post at an index and handing it to PostRow, with
 * callbacks that open the post or its author's profile, switch the screen to a tag filter, or pass
 * the shared feed state to toggleReaction for likes and bookmarks.
 */
package com.ixtavia.nativeapp.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import com.ixtavia.nativeapp.AppState
import com.ixtavia.nativeapp.data.FeedPage
import com.ixtavia.nativeapp.data.ForumPost
import kotlinx.coroutines.CoroutineScope

// Content of one feed row: a PostRow wired to the forum screen's state.
internal class ForumPostItem(
    private val items: List<ForumPost>,
    private val locale: String,
    private val onOpenPost: (String) -> Unit,
    private val query: MutableState<String>,
    private val draft: MutableState<String>,
    private val tag: MutableState<String>,
    private val focus: FocusManager,
    private val onOpenProfile: (String) -> Unit,
    private val state: AppState,
    private val onSignIn: () -> Unit,
    private val scope: CoroutineScope,
    private val feed: MutableState<LoadState<FeedPage>>,
    private val historyOpen: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, i: Int) {
        // The lazy list supplies i, which must be a valid index into items or this lookup throws.
        val post = items[i]
        // Each reaction callback passes the viewerLike or viewerBookmark value as it was when this
        // row was composed.
        PostRow(
            post,
            locale,
            { onOpenPost(post.id) },
            { selected ->
                query.value = ""
                // Clearing the query and draft before setting the tag means a chosen tag replaces
                // any typed search text.
                draft.value = ""
                tag.value = selected
                // Selecting a tag also closes the history panel and the keyboard.
                historyOpen.value = false
                focus.clearFocus(force = false)
            },
            onOpenProfile,
            { toggleReaction(state, onSignIn, scope, feed, post, "like", post.viewerLike) },
            { toggleReaction(state, onSignIn, scope, feed, post, "bookmark", post.viewerBookmark) },
        )
    }
}
