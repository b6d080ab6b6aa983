/*
 * Asks the server for a registration code using the trimmed name, handle and email, with regBusy
 * set during the call. On failure it shows the error message, and on success it changes no state.
 * Unlike account submission, it keeps a leading @.
 */
package com.ixtavia.nativeapp.ui

import androidx.compose.runtime.MutableState

import com.ixtavia.nativeapp.AppState

internal suspend fun submitRegisterCode(
    regBusy: MutableState<Boolean>,
    regError: MutableState<String?>,
    state: AppState,
    regName: MutableState<String>,
    regHandle: MutableState<String>,
    regEmail: MutableState<String>,
    t: Strings
) {
    regBusy.value = true
    regError.value = null
    runCatching {
        state.api.registerCode(regName.value.trim(), regHandle.value.trim(), regEmail.value.trim())
    }.onFailure {
        regError.value = it.message ?: t.errorGeneric
    }
    regBusy.value = false
}
