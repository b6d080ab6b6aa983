/*
 * Click callback for the public profile's follow button, usable wherever a () -> Unit is expected.
 * It holds the app state, the sign-in callback, a coroutine scope and four MutableState holders.
 * Each call passes all seven, unchanged, to toggleFollow, so that function works with the holders
 * and not with copied values.
 */
package com.ixtavia.nativeapp.ui

import androidx.compose.runtime.MutableState
import com.ixtavia.nativeapp.AppState
import com.ixtavia.nativeapp.data.ProfileFollowsPage
import kotlinx.coroutines.CoroutineScope

internal class PublicProfileFollowAction(
    private val state: AppState,
    private val onSignIn: () -> Unit,
    private val scope: CoroutineScope,
    private val profileState: MutableState<ResolvedPublicProfile?>,
    private val actionBusyState: MutableState<Boolean>,
    private val isFollowingState: MutableState<Boolean>,
    private val followCountsState: MutableState<ProfileFollowsPage?>
) : () -> Unit {
    override fun invoke() {
        toggleFollow(state, onSignIn, scope, profileState, actionBusyState, isFollowingState, followCountsState)
    }
}
