/*
 * Sends the verification form's current field values and proof images in one API call, then sets
 * the submitted flag or an error message and always clears busy.
 */
package com.ixtavia.nativeapp.ui

import androidx.compose.runtime.MutableState
import com.ixtavia.nativeapp.AppState

internal suspend fun submitVerificationRequest(
  state: AppState,
  account: String,
  realName: MutableState<String>,
  category: MutableState<String>,
  title: MutableState<String>,
  achievements: MutableState<String>,
  links: MutableState<String>,
  proofs: MutableState<List<Pair<String, ByteArray>>>,
  submitted: MutableState<Boolean>,
  strings: Strings,
  error: MutableState<String?>,
  busy: MutableState<Boolean>,
) {
  // A failure without a message falls back to strings.errorGeneric, whereas the other request
  // helpers here may store a null error.
  runCatching {
    state.api.submitVerification(
      account,
      realName.value,
      category.value,
      title.value,
      achievements.value,
      links.value,
      proofs.value,
    )
  }.onSuccess { submitted.value = true }.onFailure { error.value = it.message ?: strings.errorGeneric }
  busy.value = false
}
