package com.ixtavia.nativeapp

import com.ixtavia.nativeapp.data.DmCrypto
import java.security.PrivateKey

/**
 * Same DmCrypto.unlock call as unlockRewrapPrivateKey, argument order unchanged.
 */
internal fun unlockSyncPrivateKey(
    sealedKey: DmCrypto.SealedKey,
    password: String,
    account: String,
): PrivateKey = DmCrypto.unlock(sealedKey, password, account)
