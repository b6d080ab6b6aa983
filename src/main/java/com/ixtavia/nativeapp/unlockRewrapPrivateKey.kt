package com.ixtavia.nativeapp

import com.ixtavia.nativeapp.data.DmCrypto
import java.security.PrivateKey

/**
 * Unlocks the password-wrapped key with the current password before it is re-wrapped.
 */
internal fun unlockRewrapPrivateKey(
    sealedKey: DmCrypto.SealedKey,
    currentPassword: String,
    account: String,
): PrivateKey = DmCrypto.unlock(sealedKey, currentPassword, account)
