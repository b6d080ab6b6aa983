package com.ixtavia.nativeapp.data

/**
 * A DM key as the server publishes it; accountKeyPkcs8 is the server-held copy of its private key, if any.
 */
data class DmKey(
    val id: String,
    val sealed: DmCrypto.SealedKey,
    val wrapMode: String = "custom",
    val accountKeyPkcs8: String? = null
)
