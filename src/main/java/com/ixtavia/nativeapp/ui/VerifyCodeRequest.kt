/*
 * Checks the entered code for the trimmed email, moving the step to 3 on success or storing the
 * error message, with busy set around the call.
 */
package com.ixtavia.nativeapp.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.ixtavia.nativeapp.AppState

private suspend fun submitVerificationCode(
    regBusy: MutableState<Boolean>,
    regError: MutableState<String?>,
    state: AppState,
    regEmail: MutableState<String>,
    regCode: MutableState<String>,
    regStep: MutableIntState,
    t: Strings,
) {
    regBusy.value = true
    regError.value = null
    // The code is sent untrimmed, unlike the email.
    runCatching { state.api.verifyRegistrationCode(regEmail.value.trim(), regCode.value) }
        .onSuccess { regStep.intValue = 3 }
        .onFailure { regError.value = it.message ?: t.errorGeneric }
    regBusy.value = false
}
