/*
 * Turns pinch and pan gestures into the zoom level and crop center of a square avatar crop,
 * writing them into three float states shared with the caller. Zoom is the old zoom times the
 * gesture factor, held between 1 and 4. The crop side is the bitmap's shorter edge divided by that
 * zoom. A pan in view pixels is scaled to bitmap pixels by the crop size, then to fractions of
 * each edge, and clampAvatarCenter keeps the crop inside the bitmap.
 */
package com.ixtavia.nativeapp.ui

import android.graphics.Bitmap
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class AvatarCropperGestureHandler(
    private val bitmap: Bitmap,
    private val zoom: MutableFloatState,
    private val centerX: MutableFloatState,
    private val centerY: MutableFloatState
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTransformGestures { _, pan, gestureZoom, _ ->
            val nextZoom = (zoom.floatValue * gestureZoom).coerceIn(1f, 4f)
            // The floor of 1 keeps the crop size above zero for a bitmap with an empty edge.
            val baseCropSize = minOf(bitmap.width, bitmap.height).toFloat().coerceAtLeast(1f)
            val cropSize = baseCropSize / nextZoom
            // Dragging moves the image, so the crop center moves the opposite way.
            val dx = -(pan.x / size.width.coerceAtLeast(1)) * cropSize
            val dy = -(pan.y / size.height.coerceAtLeast(1)) * cropSize
            val nextCenter = clampAvatarCenter(
                bitmap = bitmap,
                zoom = nextZoom,
                centerX = centerX.floatValue + dx / bitmap.width,
                centerY = centerY.floatValue + dy / bitmap.height
            )
            // Zoom, centerX and centerY are set together from one clamped result, so the stored
            // center always fits the stored zoom.
            zoom.floatValue = nextZoom
            centerX.floatValue = nextCenter.first
            centerY.floatValue = nextCenter.second
        }
    }
}

/** Keeps the crop square (side min(width, height) / zoom) inside the bitmap; the center is in fractions of each edge. */
private fun clampAvatarCenter(bitmap: Bitmap, zoom: Float, centerX: Float, centerY: Float): Pair<Float, Float> {
    // A 1000x500 bitmap at zoom 2 gives a side of 250 px, halfX 0.125 and halfY 0.25, so centerX
    // stays within 0.125 to 0.875.
    val side = minOf(bitmap.width, bitmap.height) / zoom.coerceAtLeast(1f)
    val halfX = side / 2f / bitmap.width
    val halfY = side / 2f / bitmap.height
    // At zoom 1 on a square bitmap both halves are 0.5, so the center is pinned at 0.5.
    return centerX.coerceIn(halfX, 1f - halfX) to centerY.coerceIn(halfY, 1f - halfY)
}
