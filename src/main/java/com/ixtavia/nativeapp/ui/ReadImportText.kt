package com.ixtavia.nativeapp.ui

import android.content.Context
import android.net.Uri
import com.ixtavia.nativeapp.data.bounded

internal fun readImportText(context: Context, uri: Uri): String {
    val bytes = context.contentResolver.openInputStream(uri)?.use { input ->
        // Files larger than 4 MiB are rejected; reading stops once the limit is passed.
        try { input.bounded(4 * 1024 * 1024) } catch (e: IllegalArgumentException) { null }
    }
    // A stream that cannot be opened and an oversized file end in the same IllegalStateException.
    return bytes?.toString(Charsets.UTF_8)
        ?: error("File could not be read.")
}
