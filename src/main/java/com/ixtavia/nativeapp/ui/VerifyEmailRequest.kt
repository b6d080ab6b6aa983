/*
 * Posts an empty JSON body to the verify endpoint, then shows a localized confirmation note or
 * stores the error message.
 */
package com.ixtavia.nativeapp.ui

import androidx.compose.runtime.MutableState
import com.ixtavia.nativeapp.AppState
import org.json.JSONObject

internal suspend fun verifyEmailRequest(
  state: AppState,
  account: String,
  locale: String,
  emailNote: MutableState<String>,
  error: MutableState<String?>,
  busy: MutableState<Boolean>,
) {
  // loadProfileRequest posts to this same endpoint with a "code" field, while this call sends
  // none.
  runCatching {
    state.api.accountRequest(account, "/api/auth/verify", "POST", JSONObject())
  }.onSuccess { emailNote.value = tr(locale, "Code sent to your email.", "验证码已发送至邮箱。", "Código enviado a tu correo.") }
    .onFailure { error.value = it.message }
  busy.value = false
}
