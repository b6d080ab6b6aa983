/*
 * Posts the entered email code to the verify endpoint, then fetches and parses the profile into
 * Compose state, or records the failure message.
 */
package com.ixtavia.nativeapp.ui

import androidx.compose.runtime.MutableState
import com.ixtavia.nativeapp.AppState
import com.ixtavia.nativeapp.data.AccountProfile
import org.json.JSONObject

internal suspend fun loadProfileRequest(
  state: AppState,
  account: String,
  emailCode: MutableState<String>,
  profile: MutableState<AccountProfile?>,
  error: MutableState<String?>,
  busy: MutableState<Boolean>,
) {
  runCatching {
    state.api.accountRequest(account, "/api/auth/verify", "POST", JSONObject().put("code", emailCode.value))
    AccountProfile.from(state.api.accountRequest(account, "/api/profile"))
  }.onSuccess { profile.value = it }.onFailure { error.value = it.message }
  // Cleared on both outcomes, since runCatching catches failures from either request.
  busy.value = false
}
