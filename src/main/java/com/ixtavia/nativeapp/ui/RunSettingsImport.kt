/*
 * Reads a user-chosen file as JSON and imports it, either by posting it to the tracking server as
 * a merge or by passing the raw text to local import, while driving the busy, error and notice
 * states shown by the UI.
 */
package com.ixtavia.nativeapp.ui

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import com.ixtavia.nativeapp.AppState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

internal suspend fun runSettingsImport(
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    notice: MutableState<String?>,
    account: String?,
    state: AppState,
    context: Context,
    uri: Uri,
    locale: String,
    t: Strings,
) {
    busy.value = true
    // Earlier messages are cleared so an old result does not show during or after this run.
    error.value = null
    notice.value = null
    runCatching {
        val text = withContext(Dispatchers.IO) { readImportText(context, uri) }
        // Text that is not a JSON object throws here and ends up as the error message.
        val data = JSONObject(text)
        // Schema-tagged exports go to the server when tracking is on; anything else is imported locally.
        if (data.has("schema") && account != null && state.trackingEnabled) {
            state.api.accountRequest(
                account,
                "/api/tracking/progress/import",
                "POST",
                JSONObject().put("mode", "merge").put("data", data),
            )
        } else {
            state.importLocalLearningJson(text)
        }
    }.onSuccess {
        notice.value = tr(
            locale,
            "Records imported.",
            "记录已导入。",
            "Registros importados.",
        )
    }.onFailure {
        // Failures without a message fall back to the generic error text.
        error.value = it.message ?: t.errorGeneric
    }
    busy.value = false
}
