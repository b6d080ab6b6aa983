/*
 * Click callback for the profile's friend action. Each call passes the app state, the sign-in
 * callback, the scope and both MutableState holders, unchanged, to friendAction.
 */
package com.ixtavia.nativeapp.ui

import androidx.compose.runtime.MutableState
import com.ixtavia.nativeapp.AppState
import kotlinx.coroutines.CoroutineScope

internal class PublicProfileFriendAction(
    private val state: AppState,
    private val onSignIn: () -> Unit,
    private val scope: CoroutineScope,
    private val profileState: MutableState<ResolvedPublicProfile?>,
    private val actionBusyState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        friendAction(state, onSignIn, scope, profileState, actionBusyState)
    }
}
