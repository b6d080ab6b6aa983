/*
 * Moves the banner's focus point as the user drags, stored as percentages from 0 to 100 of the
 * measured banner size. Each change marks the profile as unsaved.
 */
package com.ixtavia.nativeapp.ui

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.IntSize

internal class BannerDragHandler(
    private val bannerSize: MutableState<IntSize>,
    private val focusX: MutableFloatState,
    private val focusY: MutableFloatState,
    private val saved: MutableState<Boolean>
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectDragGestures { change, dragAmount ->
            change.consume()
            val size = bannerSize.value
            // Drags before the banner is measured are ignored, which also avoids dividing by zero.
            if (size.width > 0 && size.height > 0) {
                // Focus point is kept as a percentage of the banner size.
                focusX.floatValue = (focusX.floatValue + dragAmount.x / size.width * 100f).coerceIn(0f, 100f)
                focusY.floatValue = (focusY.floatValue + dragAmount.y / size.height * 100f).coerceIn(0f, 100f)
                saved.value = false
            }
        }
    }
}
