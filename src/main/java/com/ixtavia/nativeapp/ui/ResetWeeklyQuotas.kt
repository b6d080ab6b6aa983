/*
 * Posts a banked reset for account id, then reloads that account's tracking state and shows it
 * with a localized notice; any failure goes to error instead, and busy is cleared either way.
 */
package com.ixtavia.nativeapp.ui

import androidx.compose.runtime.MutableState
import com.ixtavia.nativeapp.AppState
import org.json.JSONObject

// Resets weekly quotas: logs a banked reset, then refreshes tracking state.
suspend fun resetWeeklyQuotas(
    state: AppState,
    id: String,
    resetId: String,
    locale: String,
    trackingStateJson: MutableState<JSONObject?>,
    notice: MutableState<String?>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    runCatching {
        state.api.accountRequest(id, "/api/tracking/banked-resets", "POST", JSONObject().put("id", resetId))
        state.api.accountRequest(id, "/api/tracking/state").optJSONObject("state")
    }.onSuccess {
        // Drops the result if the signed-in user changed while the requests ran.
        if (state.user?.id == id) {
            trackingStateJson.value = it
            notice.value = tr(locale, "Weekly quotas reset.", "本周额度已重置。", "Cuotas semanales restablecidas.")
        }
    }.onFailure { error.value = it.message }
    busy.value = false
}
