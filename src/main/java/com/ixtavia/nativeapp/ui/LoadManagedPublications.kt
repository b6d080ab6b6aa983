/*
 * Fetches the managed post listing and copies it into the given states.
 */
package com.ixtavia.nativeapp.ui

import androidx.compose.runtime.MutableState

import com.ixtavia.nativeapp.AppState
import com.ixtavia.nativeapp.data.ManagedPublication
import com.ixtavia.nativeapp.data.ManagementApi

internal suspend fun loadManagedPublications(
    service: ManagementApi,
    state: AppState,
    account: String?,
    posts: MutableState<List<ManagedPublication>>,
    canAddLanguages: MutableState<Boolean>,
    loaded: MutableState<Boolean>
) {
    val listing = service.list()
    // Checked after the fetch returns; if the user changed meanwhile, the result is dropped and
    // all three states stay as they were.
    if (state.user?.id == account) {
        posts.value = listing.posts
        canAddLanguages.value = listing.nativeLanguageEditor
        loaded.value = true
    }
}
