/*
 * Polls the API once to learn whether a pending Google sign-in has finished, then refreshes the
 * session and calls onDone, or writes expiry or failure text into the given states.
 */
package com.ixtavia.nativeapp.ui

import androidx.compose.runtime.MutableState
import com.ixtavia.nativeapp.AppState
import com.ixtavia.nativeapp.data.GooglePoll
import com.ixtavia.nativeapp.data.googlePoll

internal suspend fun pollGoogleLogin(
  state: AppState,
  request: String,
  googleVerifier: MutableState<String>,
  onDone: () -> Unit,
  t: Strings,
  googleError: MutableState<String?>,
  googleRequest: MutableState<String?>,
) {
  // Any exception from the poll becomes an error message rather than propagating, and Pending
  // changes no state.
  runCatching {
    state.api.googlePoll(request, googleVerifier.value)
  }.onSuccess { poll ->
    when (poll) {
      is GooglePoll.Pending -> Unit
      is GooglePoll.Ready -> {
        state.refreshSession()
        onDone()
      }
      is GooglePoll.Expired -> {
        googleError.value = t.googleExpired
        googleRequest.value = null
      }
    }
  }.onFailure { error -> googleError.value = error.message ?: t.errorGeneric }
}
