/*
 * Wraps the list's JSON-taking action as a function object: it keeps the account, coroutine scope,
 * busy, error, lists and result states and the app state, and each call passes them with the JSON
 * to act.
 */
package com.ixtavia.nativeapp.ui

import com.ixtavia.nativeapp.AppState
import com.ixtavia.nativeapp.data.FriendCard
import com.ixtavia.nativeapp.data.FriendLists

class FriendsActFromList(
    private val account: String,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val busy: androidx.compose.runtime.MutableState<Boolean>,
    private val error: androidx.compose.runtime.MutableState<String?>,
    private val state: AppState,
    private val lists: androidx.compose.runtime.MutableState<FriendLists?>,
    private val result: androidx.compose.runtime.MutableState<FriendCard?>,
) : (org.json.JSONObject) -> Unit {
    override fun invoke(json: org.json.JSONObject) {
        act(account, scope, busy, error, state, lists, result, json)
    }
}
