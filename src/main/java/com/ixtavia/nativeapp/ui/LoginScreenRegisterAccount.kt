/*
 * Builds a JSON registration payload from the form's Compose state and passes it, with the
 * password, to AppState.registerAccount. On success it calls onDone. On failure it shows the
 * exception message, or a generic text if there is none. regBusy stays true for the whole call and
 * is reset either way.
 */
package com.ixtavia.nativeapp.ui

import androidx.compose.runtime.MutableState

import com.ixtavia.nativeapp.AppState

import org.json.JSONObject

internal suspend fun submitRegisterAccount(
    regAge: Int?,
    regBusy: MutableState<Boolean>,
    regError: MutableState<String?>,
    regName: MutableState<String>,
    regHandle: MutableState<String>,
    regEmail: MutableState<String>,
    regCode: MutableState<String>,
    regPassword: MutableState<String>,
    regFoldEarlier: MutableState<Boolean>,
    regEnablePersonalization: MutableState<Boolean>,
    regBirthDate: MutableState<String>,
    regGender: MutableState<String>,
    state: AppState,
    onDone: () -> Unit,
    t: Strings
) {
    regBusy.value = true
    regError.value = null
    val payload = JSONObject()
        .put("name", regName.value.trim())
        .put("handle", regHandle.value.trim().removePrefix("@"))
        .put("email", regEmail.value.trim())
        .put("code", regCode.value)
        .put("password", regPassword.value)
        .put("foldEarlier", regFoldEarlier.value)
        .put(
            "enablePersonalization",
            (regAge ?: 0) >= 18 && regEnablePersonalization.value
        )
    // Blank optional fields are left out of the payload instead of being sent as empty strings.
    if (regBirthDate.value.isNotBlank()) payload.put("birthDate", regBirthDate.value)
    if (regGender.value.isNotBlank()) payload.put("gender", regGender.value)
    runCatching {
        state.registerAccount(payload, regPassword.value)
    }.onSuccess {
        onDone()
    }.onFailure {
        regError.value = it.message ?: t.errorGeneric
    }
    regBusy.value = false
}
