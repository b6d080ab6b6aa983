package com.ixtavia.nativeapp

import com.ixtavia.nativeapp.data.DmCrypto
import java.security.PrivateKey

/**
 * Takes the current password; the new one goes to rewrapSealedKey.
 */
internal fun unlockRewrapPrivateKey(
    sealedKey: DmCrypto.SealedKey,
    currentPassword: String,
    account: String,
): PrivateKey = DmCrypto.unlock(sealedKey, currentPassword, account)
