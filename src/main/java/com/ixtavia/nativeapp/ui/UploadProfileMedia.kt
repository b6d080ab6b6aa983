/*
 * Uploads a picked image as the new banner. The image is prepared on the IO dispatcher, then sent
 * Base64-encoded in a JSON POST to /api/media for the account id. The returned media id and url
 * fill the banner states, but only if id is still the signed-in user.
 */
package com.ixtavia.nativeapp.ui

import android.content.Context
import android.net.Uri
import android.util.Base64
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import com.ixtavia.nativeapp.AppState
import com.ixtavia.nativeapp.data.ProfileImages
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun uploadProfileMedia(
    state: AppState,
    id: String,
    context: Context,
    uri: Uri,
    bannerId: MutableState<String>,
    bannerUrl: MutableState<String>,
    bannerChanged: MutableState<Boolean>,
    focusX: MutableFloatState,
    focusY: MutableFloatState,
    errorState: MutableState<String?>,
    busyState: MutableState<Boolean>,
) {
    runCatching {
        val data =
            withContext(Dispatchers.IO) {
                ProfileImages.prepare(context, uri, true)
            }
        state.api
            .accountRequest(
                id,
                "/api/media",
                "POST",
                JSONObject()
                    .put("mime", "image/jpeg")
                    .put("data", Base64.encodeToString(data, Base64.NO_WRAP)),
            )
    }.onSuccess { response ->
        // Ignore the result if the signed-in account changed meanwhile
        if (state.user?.id == id) {
            // Accepts the media object whether it is nested under "media" or is the whole response
            // body.
            val media = response.optJSONObject("media") ?: response
            bannerId.value = media.getString("id")
            bannerUrl.value = media.getString("url")
            bannerChanged.value = true
            // The focus point goes back to 50 on both axes for the new image.
            focusX.floatValue = 50f
            focusY.floatValue = 50f
        }
    }.onFailure { failure ->
        if (state.user?.id == id) errorState.value = failure.message
    }
    // Cleared even when the account changed, unlike the banner and error states.
    busyState.value = false
}
