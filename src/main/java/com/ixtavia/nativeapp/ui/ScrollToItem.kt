/*
 * Suspending action that animates listState to the item at index pos, resuming the caller when
 * animateScrollToItem completes.
 */
package com.ixtavia.nativeapp.ui

import androidx.compose.foundation.lazy.LazyListState
import kotlinx.coroutines.CoroutineScope

internal class ScrollToItem(
    private val listState: LazyListState,
    private val pos: Int
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) { listState.animateScrollToItem(pos) }
}
