package com.ixtavia.nativeapp.data

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.Rect
import android.media.ExifInterface
import android.net.Uri
import java.io.ByteArrayOutputStream
import kotlin.math.roundToInt

/**
 * Turns picked photos into the JPEGs the profile endpoints take: upright, scaled down and
 * re-encoded, which also drops the photo's metadata.
 */
object ProfileImages {
    /** Banners keep more width than other profile images. */
    fun prepare(context: Context, uri: Uri, banner: Boolean): ByteArray =
        jpeg(decodeOrientedBitmap(context, uri, if (banner) 1_600 else 1_024), 85)

    fun prepareProofImage(context: Context, uri: Uri): Pair<String, ByteArray> =
        "proof-${System.currentTimeMillis()}.jpg" to jpeg(decodeOrientedBitmap(context, uri, 2_048), 90)

    /** Decodes at most maxSide pixels on the longer side, turned as the photo's EXIF orientation says. */
    fun decodeOrientedBitmap(context: Context, uri: Uri, maxSide: Int): Bitmap {
        val resolver = context.contentResolver
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        resolver.openInputStream(uri).use { BitmapFactory.decodeStream(it, null, bounds) }
        require(bounds.outWidth > 0 && bounds.outHeight > 0) { "The image could not be read." }
        var sample = 1
        while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= maxSide) sample *= 2
        val decoded = requireNotNull(resolver.openInputStream(uri).use {
            BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample })
        }) { "The image could not be read." }
        val rotation = runCatching {
            when (resolver.openInputStream(uri)!!.use { ExifInterface(it) }
                .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                ExifInterface.ORIENTATION_ROTATE_90 -> 90
                ExifInterface.ORIENTATION_ROTATE_180 -> 180
                ExifInterface.ORIENTATION_ROTATE_270 -> 270
                else -> 0
            }
        }.getOrDefault(0)
        val scale = minOf(1f, maxSide.toFloat() / maxOf(decoded.width, decoded.height))
        if (rotation == 0 && scale == 1f) return decoded
        val matrix = Matrix().apply { postScale(scale, scale); postRotate(rotation.toFloat()) }
        return Bitmap.createBitmap(decoded, 0, 0, decoded.width, decoded.height, matrix, true)
            .also { if (it !== decoded) decoded.recycle() }
    }

    /**
     * Crops the square the avatar cropper shows: side min(width, height) / zoom around centerX and
     * centerY, given as fractions of the width and height.
     */
    fun cropSquareAndEncodeAvatar(bitmap: Bitmap, zoom: Float, centerX: Float, centerY: Float): ByteArray {
        val square = avatarCropSquare(bitmap.width, bitmap.height, zoom, centerX, centerY)
        val cropped = Bitmap.createBitmap(bitmap, square.left, square.top, square.width(), square.height())
        return jpeg(Bitmap.createScaledBitmap(cropped, 512, 512, true), 90)
    }

    /** The avatar's square in a width x height image, as the cropper shows it and the upload crops it. */
    fun avatarCropSquare(width: Int, height: Int, zoom: Float, centerX: Float, centerY: Float): Rect {
        val side = (minOf(width, height) / zoom.coerceAtLeast(1f)).roundToInt().coerceAtLeast(1)
        val left = (centerX * width - side / 2f).roundToInt().coerceIn(0, width - side)
        val top = (centerY * height - side / 2f).roundToInt().coerceIn(0, height - side)
        return Rect(left, top, left + side, top + side)
    }

    private fun jpeg(bitmap: Bitmap, quality: Int): ByteArray =
        ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, quality, it) }.toByteArray()
}
