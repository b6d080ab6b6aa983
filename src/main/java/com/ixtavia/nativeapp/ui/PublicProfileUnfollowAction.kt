/*
 * Click callback for the unfollow button. It holds the same seven values as
 * PublicProfileFollowAction and passes them, unchanged, to toggleFollow, so both buttons reach the
 * same function with the same shared state holders.
 */
package com.ixtavia.nativeapp.ui

import androidx.compose.runtime.MutableState
import com.ixtavia.nativeapp.AppState
import com.ixtavia.nativeapp.data.ProfileFollowsPage
import kotlinx.coroutines.CoroutineScope

internal class PublicProfileUnfollowAction(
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
