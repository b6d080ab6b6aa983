package com.ixtavia.nativeapp.data

/**
 * One file of an offline manifest: where it lies, its content hash and size, its MIME type and
 * whether it is a lesson page.
 */
data class OfflineEntry(
    val file: String,
    val sha256: String,
    val bytes: Long,
    val type: String,
    val page: Boolean,
)
