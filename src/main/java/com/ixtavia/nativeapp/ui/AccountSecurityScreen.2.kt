package com.ixtavia.nativeapp.ui

import androidx.compose.runtime.MutableState
import com.ixtavia.nativeapp.AppState
import com.ixtavia.nativeapp.data.AccountProfile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

// Sends an account change request, handles its result and errors, and updates the screen state.
private fun accountSecurityScreenRequest(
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
    clearsSession: Boolean,
    passwordRewrap: Pair<String, String>?
) {
    // Without a uid the call does nothing.
    val activeUid = uid ?: return
    // Prevents a second submission while one is still running.
    if (accountSecurityScreenLambda24(busy)) return

    accountSecurityScreenLambda25(busy, true)
    accountSecurityScreenLambda28(error, null)
    accountSecurityScreenLambda31(notice, null)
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
            accountSecurityScreenLambda31(notice, successNotice)
            if (path == "/api/auth/password" || path == "/api/auth/email") {
                accountSecurityScreenLambda10(current, "")
                accountSecurityScreenLambda13(next, "")
                accountSecurityScreenLambda16(confirmation, "")
                accountSecurityScreenLambda19(code, "")
                app.refreshSession()
            }
            // A failed profile refresh is ignored, and the success notice stays set.
            if (path == "/api/auth/verify" && body.has("code")) {
                runCatching { AccountProfile.from(app.api.accountRequest(activeUid, "/api/profile")) }
                    .onSuccess { accountSecurityScreenLambda7(profile, it) }
            }
            if (path == "/api/appeal") accountSecurityScreenLambda22(submittedAppealReason, "")
        } catch (failure: Throwable) {
            // A failure is shown only while the requesting account is still signed in.
            if (app.user?.id == activeUid) accountSecurityScreenLambda28(error, failure.message)
        } finally {
            // Runs on every exit, including the early returns and a cancelled coroutine, so busy
            // is always reset.
            accountSecurityScreenLambda25(busy, false)
        }
    }
}
