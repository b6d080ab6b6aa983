/*
 * Deletes a publication through the API, then removes it from the shared list by id. If api.delete
 * throws, the list is left unchanged.
 */
package com.ixtavia.nativeapp.ui

import androidx.compose.runtime.MutableState

import com.ixtavia.nativeapp.AppState
import com.ixtavia.nativeapp.data.ManagedPublication
import com.ixtavia.nativeapp.data.ManagementApi

/**
 * account is compared with state.user?.id after deletion; a null account matches whenever that id
 * is null.
 */
internal class ManagementRemoveAction(
    private val post: ManagedPublication,
    private val api: ManagementApi,
    private val state: AppState,
    private val account: String?,
    private val posts: MutableState<List<ManagedPublication>>,
) : suspend () -> Unit {
    override suspend fun invoke() {
        api.delete(post)
        // Only update the list if the same account is still signed in.
        if (state.user?.id == account) posts.value = posts.value.filterNot { it.id == post.id }
    }
}
