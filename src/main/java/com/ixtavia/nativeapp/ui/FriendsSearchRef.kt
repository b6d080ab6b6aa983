/*
 * Turns a search into a no-argument function object. It keeps the account, locale, focus manager,
 * coroutine scope, app state and the query, busy, error, result and searched states, and each call
 * passes all of them to search, so a caller can start a search without arguments.
 */
package com.ixtavia.nativeapp.ui

import androidx.compose.ui.focus.FocusManager
import com.ixtavia.nativeapp.AppState
import com.ixtavia.nativeapp.data.FriendCard

class FriendsSearchRef(
    private val account: String,
    private val locale: String,
    private val focus: FocusManager,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val query: androidx.compose.runtime.MutableState<String>,
    private val error: androidx.compose.runtime.MutableState<String?>,
    private val busy: androidx.compose.runtime.MutableState<Boolean>,
    private val state: AppState,
    private val result: androidx.compose.runtime.MutableState<FriendCard?>,
    private val searched: androidx.compose.runtime.MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        search(account, locale, focus, scope, query, error, busy, state, result, searched)
    }
}
