package com.ixtavia.nativeapp

import com.ixtavia.nativeapp.data.DmCrypto
import java.security.PrivateKey

/**
 * Wraps [privateKey] again with [newPassword].
 */
internal fun rewrapSealedKey(
    privateKey: PrivateKey,
    publicKey: String,
    newPassword: String,
    account: String,
): DmCrypto.SealedKey = DmCrypto.rewrap(privateKey, publicKey, newPassword, account)
