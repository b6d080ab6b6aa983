/*
 * Starts a Google sign-in by generating a verifier, sending a challenge derived from it to the
 * server, saving the server's request and code in Compose state, and then opening a browser for
 * that request.
 */
package com.ixtavia.nativeapp.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import com.ixtavia.nativeapp.AppState
import com.ixtavia.nativeapp.data.googleStart

internal suspend fun startGoogleLogin(
    googleBusy: MutableState<Boolean>,
    googleError: MutableState<String?>,
    state: AppState,
    context: Context,
    locale: String,
    googleVerifier: MutableState<String>,
    googleRequest: MutableState<String?>,
    googleCode: MutableState<String>,
    t: Strings
) {
    googleBusy.value = true
    googleError.value = null
    runCatching {
        val verifier = generateVerifier()
        val start = state.api.googleStart(challengeFor(verifier))
        // Saved only after googleStart returns, so a failed start keeps the previous verifier,
        // request and code.
        googleVerifier.value = verifier
        googleRequest.value = start.request
        googleCode.value = start.code
        openAuthBrowser(context, state.api.baseUrl, start.request, locale)
    }.onFailure {
        googleError.value = it.message ?: t.errorGeneric
    }
    // Runs after both success and failure, because runCatching has already caught any exception.
    googleBusy.value = false
}
