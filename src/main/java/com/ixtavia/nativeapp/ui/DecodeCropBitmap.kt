/*
 * Decodes the picked image on the IO dispatcher into the crop state. The bitmap it replaces is
 * recycled, and a failure message goes to the error state unless the decode was cancelled. The
 * busy flag is cleared after either outcome.
 */
package com.ixtavia.nativeapp.ui

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.ixtavia.nativeapp.data.ProfileImages
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun decodeCropBitmap(
    context: Context,
    uri: Uri,
    cropBitmapState: MutableState<Bitmap?>,
    errorState: MutableState<String?>,
    busyState: MutableState<Boolean>,
) {
    runCatching {
        withContext(Dispatchers.IO) {
            ProfileImages.decodeOrientedBitmap(context, uri, 1_600)
        }
    }.onSuccess { bitmap ->
        cropBitmapState.value?.takeUnless(Bitmap::isRecycled)?.recycle()
        // The old bitmap is recycled before this assignment, because once it is overwritten the
        // state no longer holds a reference to free.
        cropBitmapState.value = bitmap
    }.onFailure { failure ->
        decodedError(failure)?.let { errorState.value = it }
    }
    // runCatching also catches cancellation, so this line runs even when the decode was cancelled.
    busyState.value = false
}

/** The message to show for a failed decode; none when the screen was left and the decode cancelled. */
private fun decodedError(failure: Throwable): String? = failure.takeUnless { it is CancellationException }?.message
