package com.ixtavia.nativeapp.ui

import android.content.Context
import android.net.Uri
import java.io.ByteArrayOutputStream

import kotlin.io.use
import kotlin.text.Charsets

internal fun readImportText(context: Context, uri: Uri): String {
    val bytes = context.contentResolver.openInputStream(uri)?.use { input ->
        // Files larger than 4 MiB are rejected; reading stops once the limit is passed.
        val limit = 4 * 1024 * 1024
        val out = ByteArrayOutputStream()
        val buffer = ByteArray(64 * 1024)
        while (out.size() <= limit) {
            val read = input.read(buffer)
            if (read < 0) break
            out.write(buffer, 0, read)
        }
        if (out.size() > limit) null else out.toByteArray()
    }
    // A stream that cannot be opened and an oversized file end in the same IllegalStateException.
    return bytes?.toString(Charsets.UTF_8)
        ?: error("File could not be read.")
}
