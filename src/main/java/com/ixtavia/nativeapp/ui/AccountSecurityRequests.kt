package com.ixtavia.nativeapp.ui

import androidx.compose.runtime.MutableState
import com.ixtavia.nativeapp.AppState
import com.ixtavia.nativeapp.data.AccountProfile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

// Sends an account change request, handles its result and errors, and updates the screen state.
internal fun accountSecurityScreenRequest(
    uid: String?,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    notice: MutableState<String?>,
    app: AppState,
    onBack: () -> Unit,
    current: MutableState<String>,
    next: MutableState<String>,
    confirmation: MutableState<String>,
    code: MutableState<String>,
    profile: MutableState<AccountProfile?>,
    submittedAppealReason: MutableState<String>,
    path: String,
    body: JSONObject,
    successNotice: String?,
    clearsSession: Boolean = false,
    passwordRewrap: Pair<String, String>? = null
) {
    // Without a uid the call does nothing.
    val activeUid = uid ?: return
    // Prevents a second submission while one is still running.
    if (busy.value) return

    busy.value = true
    error.value = null
    notice.value = null
    scope.launch {
        try {
            val response = app.api.accountRequest(activeUid, path, "POST", body)
            // Ignore the outcome if the signed-in account changed meanwhile.
            if (app.user?.id != activeUid) return@launch

            // Only a server-confirmed deletion ends the session. The lesson cookie is cleared too,
            // and the screen closes without setting a notice.
            if (clearsSession && response.optBoolean("deleted")) {
                app.signOut()
                clearLessonWebCookie()
                onBack()
                return@launch
            }

            // This is reached only after the request succeeded. A thrown failure skips the key
            // rewrap.
            passwordRewrap?.let { (currentPassword, newPasswordValue) ->
                app.rewrapAccountDmKeyOnPasswordChange(currentPassword, newPasswordValue)
            }
            notice.value = successNotice
            if (path == "/api/auth/password" || path == "/api/auth/email") {
                current.value = ""
                next.value = ""
                confirmation.value = ""
                code.value = ""
                app.refreshSession()
            }
            reloadAccountProfile(app, activeUid, path, body, profile)
            if (path == "/api/appeal") submittedAppealReason.value = ""
        } catch (failure: Throwable) {
            // A failure is shown only while the requesting account is still signed in.
            if (app.user?.id == activeUid) error.value = failure.message
        } finally {
            // Runs on every exit, including the early returns and a cancelled coroutine, so busy
            // is always reset.
            busy.value = false
        }
    }
}

// The sheets' form of the request: the same POST for the signed-in account, reported through setters.
internal fun sendAccountRequest(
    app: AppState,
    scope: CoroutineScope,
    busy: (Boolean) -> Unit,
    notice: (String?) -> Unit,
    error: (String?) -> Unit,
    path: String,
    body: JSONObject,
    successNotice: String,
) {
    val activeUid = app.user?.id ?: return
    busy(true)
    notice(null)
    error(null)
    scope.launch {
        runCatching { app.api.accountRequest(activeUid, path, "POST", body) }
            .onSuccess {
                notice(successNotice)
                reloadAccountProfile(app, activeUid, path, body, app.accountProfileState)
            }
            .onFailure { if (app.user?.id == activeUid) error(it.message) }
        busy(false)
    }
}

// A confirmed code or a new address changes the profile that the card and the verify tab show. A failed profile
// refresh is ignored, and the success notice stays set.
private suspend fun reloadAccountProfile(app: AppState, uid: String, path: String, body: JSONObject, profile: MutableState<AccountProfile?>) {
    if ((path == "/api/auth/verify" && body.has("code")) || path == "/api/auth/email") {
        runCatching { AccountProfile.from(app.api.accountRequest(uid, "/api/profile")) }
            .onSuccess { profile.value = it }
    }
}
