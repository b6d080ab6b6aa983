/*
 * Shows a preview bitmap in Compose: PublicPreview starts a load on the IO dispatcher, loadPreview
 * tries the main path and then the fallback path, and loadOne hands each usable path to
 * PreviewImages.load with an asset opener. The fallback composable fills the slot until a bitmap
 * arrives or when both paths fail.
 */
package com.ixtavia.nativeapp.ui

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import com.ixtavia.nativeapp.data.OfflineLibrary
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Loads a preview image off the main thread, trying [fallbackPath] next and showing [fallback] while none is loaded. */
@Composable
fun PublicPreview(
    path: String?,
    modifier: Modifier,
    alignment: Alignment = Alignment.Center,
    offline: OfflineLibrary? = null,
    contentScale: ContentScale = ContentScale.Crop,
    fallbackPath: String? = null,
    fallback: @Composable () -> Unit
) {
    val context = LocalContext.current.applicationContext
    // The load reruns when the path, the fallback path or the offline manifest revision changes.
    val image by produceState<Bitmap?>(null, path, fallbackPath, offline?.manifest?.revision) {
        value = withContext(Dispatchers.IO) {
            loadPreview(context, offline, path, fallbackPath)
        }
    }
    // The delegated state is copied to a local so the null check smart-casts.
    val loaded = image
    if (loaded == null) fallback() else Image(
        bitmap = loaded.asImageBitmap(),
        contentDescription = null,
        modifier = modifier,
        alignment = alignment,
        contentScale = contentScale
    )
}

/**
 * The fallback path is skipped when it equals the main path, so the same source is never tried
 * twice.
 */
private fun loadPreview(
    context: Context,
    offline: OfflineLibrary?,
    path: String?,
    fallbackPath: String?
): Bitmap? = loadOne(context, offline, path)
    ?: loadOne(context, offline, fallbackPath.takeIf { it != path })

/**
 * A null or blank path returns null without calling the loader, and any exception from the load
 * also becomes null.
 */
private fun loadOne(context: Context, offline: OfflineLibrary?, path: String?): Bitmap? = path
    ?.takeIf { it.isNotBlank() }
    ?.let { source ->
        runCatching {
            PreviewImages.load(
                source,
                offline,
                { context.assets.open(it) }
            )
        }.getOrNull()
    }
