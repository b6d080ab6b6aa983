/*
 * Asks the API to email a registration code for the trimmed name, handle and email, and reports
 * progress through shared Compose state. The busy flag is raised and the old error cleared before
 * the call, then lowered after it returns or fails. Success sets a localized notice and moves the
 * step to 2.
 */
package com.ixtavia.nativeapp.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.ixtavia.nativeapp.AppState

private suspend fun submitRegistration(
    regBusy: MutableState<Boolean>,
    regError: MutableState<String?>,
    state: AppState,
    regName: MutableState<String>,
    regHandle: MutableState<String>,
    regEmail: MutableState<String>,
    locale: String,
    regNotice: MutableState<String>,
    regStep: MutableIntState,
    t: Strings,
) {
    regBusy.value = true
    regError.value = null
    // Each field is trimmed, so stray spaces are not sent; the notice shows the same trimmed
    // email.
    runCatching { state.api.registerCode(regName.value.trim(), regHandle.value.trim(), regEmail.value.trim()) }
        .onSuccess {
            regNotice.value = tr(
                locale,
                "We sent a 6-digit code to ${regEmail.value.trim()}.",
                "6 位验证码已发送至 ${regEmail.value.trim()}。",
                "Enviamos un código de 6 dígitos a ${regEmail.value.trim()}.",
            )
            regStep.intValue = 2
        }
        .onFailure { regError.value = it.message ?: t.errorGeneric }
    regBusy.value = false
}
