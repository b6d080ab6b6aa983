/*
 * Signs in through AppState and either calls onDone or switches the form into code-entry mode,
 * showing an error where needed. The busy and error state is handled as in the other request
 * helpers.
 */
package com.ixtavia.nativeapp.ui

import androidx.compose.runtime.MutableState
import com.ixtavia.nativeapp.AppState
import com.ixtavia.nativeapp.data.LoginResult

internal suspend fun submitSignIn(
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    state: AppState,
    submittedCode: String?,
    email: MutableState<String>,
    password: MutableState<String>,
    onDone: () -> Unit,
    locale: String,
    t: Strings,
    needsCode: MutableState<Boolean>,
) {
    busy.value = true
    error.value = null
    // The email is trimmed but the password is passed as typed, so spaces inside it are kept.
    runCatching { state.signIn(email.value.trim(), password.value, submittedCode) }
        .onSuccess { result ->
            when (result) {
                is LoginResult.SignedIn -> onDone()
                is LoginResult.NeedsCode -> {
                    // A NeedsCode reply while already in code mode with a non-empty code means the
                    // code was rejected. On a first reply, an error appears only if the code was
                    // not sent.
                    if (needsCode.value && !submittedCode.isNullOrEmpty()) {
                        error.value = tr(
                            locale,
                            "That verification code was not accepted. Check the 6-digit code and try again.",
                            "验证码无效，请核对 6 位数字验证码后重试。",
                            "El código de verificación no es válido. Inténtalo de nuevo.",
                        )
                    } else if (!result.sent) {
                        error.value = t.codeSendFailed
                    }
                    // Set for every NeedsCode reply, so a later NeedsCode with a code counts as a
                    // rejection.
                    needsCode.value = true
                }
            }
        }
        .onFailure { error.value = it.message ?: t.errorGeneric }
    busy.value = false
}
