package com.ixtavia.nativeapp.ui

import android.content.Context
import android.net.Uri

import kotlin.io.readBytes
import kotlin.io.use
import kotlin.text.Charsets

internal fun readImportText(context: Context, uri: Uri): String {
    val bytes = context.contentResolver.openInputStream(uri)?.use { input ->
        val out = input.readBytes()
        // Files larger than 4 MiB are rejected.
        if (out.size > 4 * 1024 * 1024) null else out
    }
    // A stream that cannot be opened and an oversized file end in the same IllegalStateException.
    return bytes?.toString(Charsets.UTF_8)
        ?: error("File could not be read.")
}
