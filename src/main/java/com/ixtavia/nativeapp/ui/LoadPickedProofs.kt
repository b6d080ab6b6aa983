/*
 * Prepares picked image URIs on the IO dispatcher through prepareProofImages, appends them to the
 * current proofs capped at three, and reports any failure through errorState.
 */
package com.ixtavia.nativeapp.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadPickedProofs(
    uris: List<Uri>,
    remaining: Int,
    context: Context,
    proofsState: MutableState<List<Pair<String, ByteArray>>>,
    strings: Strings,
    errorState: MutableState<String?>,
    busyState: MutableState<Boolean>
) {
    val result = runCatching {
        withContext(Dispatchers.IO) { prepareProofImages(uris, remaining, context) }
    }
    if (result.isSuccess) {
        val next = result.getOrDefault(emptyList())
        // At most three proofs are kept.
        proofsState.value = (proofsState.value + next).take(3)
    }
    result.exceptionOrNull()?.let {
        // An exception without a message shows strings.errorGeneric instead.
        errorState.value = it.message ?: strings.errorGeneric
    }
    // Runs after both success and failure, so the busy flag is always cleared.
    busyState.value = false
}
