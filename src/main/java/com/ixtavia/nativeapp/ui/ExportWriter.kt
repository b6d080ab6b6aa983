/*
 * Writes the text as UTF-8 to a content URI in truncate mode; throws if no stream opens.
 */
package com.ixtavia.nativeapp.ui

import android.content.Context
import android.net.Uri

internal fun writeExport(context: Context, target: Uri, data: String) {
    context.contentResolver.openOutputStream(target, "wt").use { output ->
        checkNotNull(output).write(data.toByteArray(Charsets.UTF_8))
    }
}
