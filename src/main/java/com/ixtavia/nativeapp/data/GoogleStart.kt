package com.ixtavia.nativeapp.data

/**
 * Values are stored as given; none is validated on construction.
 */
data class GoogleStart(
    val request: String,
    val code: String,
    val expiresAt: Long,
)
