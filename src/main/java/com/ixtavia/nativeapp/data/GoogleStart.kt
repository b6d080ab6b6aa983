package com.ixtavia.nativeapp.data

/**
 * The server's answer to starting a Google sign-in: the request, the code and when they expire.
 */
data class GoogleStart(
    val request: String,
    val code: String,
    val expiresAt: Long,
)
