/*
 * Calls AppState.refreshSession as a suspend action; any exception it throws reaches the caller.
 */
package com.ixtavia.nativeapp.ui

import com.ixtavia.nativeapp.AppState

import kotlinx.coroutines.CoroutineScope

internal class MeRefreshSessionAction(private val state: AppState) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        state.refreshSession()
    }
}
