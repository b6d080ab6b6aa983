/*
 * Runs AppState.importGuestLearning as a suspend action, then sets importingGuest to false whether
 * or not the import threw.
 */
package com.ixtavia.nativeapp.ui

import androidx.compose.runtime.MutableState

import com.ixtavia.nativeapp.AppState

import kotlinx.coroutines.CoroutineScope

internal class MeImportGuestLearningAction(
    private val state: AppState,
    private val importingGuest: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Failures are ignored; the flag is cleared either way.
        runCatching { state.importGuestLearning() }
        importingGuest.value = false
    }
}
