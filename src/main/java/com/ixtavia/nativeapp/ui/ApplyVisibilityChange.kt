/*
 * Sends a post's new visibility to the API and mirrors it into the in-memory post list.
 */
package com.ixtavia.nativeapp.ui

import androidx.compose.runtime.MutableState

import com.ixtavia.nativeapp.AppState
import com.ixtavia.nativeapp.data.ManagedPublication
import com.ixtavia.nativeapp.data.ManagementApi

internal suspend fun applyVisibilityChange(
    api: ManagementApi,
    post: ManagedPublication,
    value: String,
    state: AppState,
    account: String?,
    posts: MutableState<List<ManagedPublication>>
) {
    api.visibility(post, value)
    // Skips the local update when the signed-in user no longer matches account after the suspend
    // call.
    if (state.user?.id == account) {
        posts.value = posts.value.map {
            if (it.id == post.id) it.copy(visibility = value) else it
        }
    }
}
