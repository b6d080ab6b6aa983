/*
 * Crops and encodes the avatar off the main thread and uploads it as base64 JSON to the media
 * endpoint for the given account. It then stores the returned media id and url in the caller's
 * states. Any exception from cropping, encoding or the request is sent to the error branch
 * instead.
 */
package com.ixtavia.nativeapp.ui

import android.graphics.Bitmap
import android.util.Base64
import androidx.compose.runtime.MutableState
import com.ixtavia.nativeapp.AppState
import com.ixtavia.nativeapp.data.ProfileImages
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun uploadAvatar(
    state: AppState,
    id: String,
    bmp: Bitmap,
    zoom: Float,
    centerX: Float,
    centerY: Float,
    avatarId: MutableState<String>,
    avatarUrl: MutableState<String>,
    avatarChanged: MutableState<Boolean>,
    saved: MutableState<Boolean>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>
) {
    runCatching {
        val croppedImage = withContext(Dispatchers.IO) {
            ProfileImages.cropSquareAndEncodeAvatar(bmp, zoom, centerX, centerY)
        }
        // NO_WRAP keeps the base64 text on one line, with no line breaks inside the JSON string.
        val body = JSONObject().put("mime", "image/jpeg").put("data", Base64.encodeToString(croppedImage, Base64.NO_WRAP))
        state.api.accountRequest(id, "/api/media", "POST", body)
    }.onSuccess { media ->
        // Results are dropped if the signed-in account changed during the upload.
        if (state.user?.id == id) {
            // The media fields are read from a nested "media" object when one is present, else
            // from the response itself.
            val m = media.optJSONObject("media") ?: media
            avatarId.value = m.getString("id")
            avatarUrl.value = m.getString("url")
            avatarChanged.value = true
            // The new avatar is not yet part of the saved profile, so the form is marked unsaved.
            saved.value = false
        }
    }.onFailure { e ->
        if (state.user?.id == id) error.value = e.message
    }
    // Busy is cleared after both branches, even when the results were dropped.
    busy.value = false
}
