package com.ixtavia.nativeapp

import com.ixtavia.nativeapp.data.DmCrypto
import java.security.PrivateKey

/**
 * Unlocks the password-wrapped key on sign-in.
 */
internal fun unlockSyncPrivateKey(
    sealedKey: DmCrypto.SealedKey,
    password: String,
    account: String,
): PrivateKey = DmCrypto.unlock(sealedKey, password, account)
