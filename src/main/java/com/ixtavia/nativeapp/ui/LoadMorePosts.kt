package com.ixtavia.nativeapp.ui

import androidx.compose.runtime.MutableState
import com.ixtavia.nativeapp.AppState
import com.ixtavia.nativeapp.data.FeedPage
import java.util.concurrent.CancellationException

// Loads the next feed page and merges it into the current feed.
internal class LoadMorePosts(
    private val state: AppState,
    private val cursor: Long?,
    private val author: String?,
    private val seed: String?,
    private val selectedTag: String?,
    private val current: LoadState<FeedPage>,
    private val t: Strings,
    private val captured: String,
    private val account: String,
    private val currentLocale: String,
    private val requestId: MutableState<String>,
    private val feed: MutableState<LoadState<FeedPage>>,
    private val moreError: MutableState<String>,
    private val loadingMore: MutableState<Boolean>,
) {
    /**
     * current must be Ready, or the cast below throws; the merge builds on that snapshot, not on
     * feed.value.
     */
    suspend fun run() {
        try {
            val next = state.api.feed(cursor, author, seed, selectedTag)
            // Only apply the page if this request is still the current one.
            if (isCurrent(captured, state, account, currentLocale, requestId)) {
                // With page ids [a, b] and next ids [b, c], the merged list is [a, b, c], and
                // pinned is unchanged unless the page resets.
                feed.value = LoadState.Ready(
                    (current as LoadState.Ready<FeedPage>).value.let { page ->
                        page.copy(
                            pinned = if (next.reset) next.pinned else page.pinned,
                            // A reset page replaces the list; otherwise append and drop
                            // duplicates by id.
                            posts = if (next.reset) next.posts else (page.posts + next.posts)
                                .distinctBy { it.id },
                            nextCursor = next.nextCursor,
                        )
                    },
                )
            }
        } catch (e: Exception) {
            // Cancellation is rethrown so the coroutine stops; the finally block still runs.
            if (e is CancellationException) throw e
            if (isCurrent(captured, state, account, currentLocale, requestId)) {
                // An exception with no message falls back to the generic error text.
                moreError.value = e.message ?: t.errorGeneric
            }
        } finally {
            // Only the current request clears the loading flag.
            if (isCurrent(captured, state, account, currentLocale, requestId)) {
                loadingMore.value = false
            }
        }
    }
}
