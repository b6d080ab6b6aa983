/*
 * Draws one row of a lazy friends list by taking the card at the given index and handing it to
 * FriendRow with the current busy flag and two handlers. The action handler is built from this
 * object's states and the remove handler from the removing state. One instance serves every row,
 * so all rows share these states.
 */
package com.ixtavia.nativeapp.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.ixtavia.nativeapp.AppState
import com.ixtavia.nativeapp.data.FriendCard
import com.ixtavia.nativeapp.data.FriendLists

class FriendsItemContent(
    private val items: List<FriendCard>,
    private val locale: String,
    private val onMessage: (String) -> Unit,
    private val onOpenProfile: (String) -> Unit,
    private val account: String,
    private val busy: androidx.compose.runtime.MutableState<Boolean>,
    private val error: androidx.compose.runtime.MutableState<String?>,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val state: AppState,
    private val lists: androidx.compose.runtime.MutableState<FriendLists?>,
    private val result: androidx.compose.runtime.MutableState<FriendCard?>,
    private val removing: androidx.compose.runtime.MutableState<FriendCard?>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, i: Int) {
        // i must be below items.size, or this lookup throws.
        val card = items[i]
        // Reading busy.value here, during composition, makes the row recompose whenever the flag
        // changes, so FriendRow always gets the current value.
        val isBusyNow = busy.value
        // The action object is kept across recompositions and rebuilt only when one of these keys
        // changes; locale and the callbacks are not keys because the action does not take them.
        val loadAction = remember(account, busy, error, scope, state, lists, result) {
            FriendsActFromList(account, scope, busy, error, state, lists, result)
        }
        // Every row's handler writes into the same removing state, so only the most recently
        // chosen card stays there.
        val removeHandler = remember(removing) { FriendRemoveHandler(removing) }
        FriendRow(
            card = card,
            locale = locale,
            busy = isBusyNow,
            onMessage = onMessage,
            onOpenProfile = onOpenProfile,
            onAction = loadAction,
            onRemove = removeHandler,
        )
    }
}
