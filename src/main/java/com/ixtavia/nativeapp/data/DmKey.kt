package com.ixtavia.nativeapp.data

/**
 * wrapMode defaults to "custom"; accountKeyPkcs8 is null unless supplied.
 */
data class DmKey(
    val id: String,
    val sealed: DmCrypto.SealedKey,
    val wrapMode: String = "custom",
    val accountKeyPkcs8: String? = null
)
