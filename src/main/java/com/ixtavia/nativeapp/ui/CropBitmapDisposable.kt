/*
 * Frees the crop bitmap held in Compose state when the disposable effect ends.
 */
package com.ixtavia.nativeapp.ui

import android.graphics.Bitmap
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

internal class CropBitmapDisposable(
    private val cropBitmapState: MutableState<Bitmap?>,
) : DisposableEffectResult {
    override fun dispose() {
        // Null and already recycled bitmaps are skipped.
        cropBitmapState.value?.takeUnless(Bitmap::isRecycled)?.recycle()
    }
}
