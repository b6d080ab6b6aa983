/*
 * Opens a sealed key with the passphrase and session user on the Default dispatcher, yielding a
 * PrivateKey.
 */
package com.ixtavia.nativeapp.data

import java.security.PrivateKey

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun unlockKey(sealedKey: DmCrypto.SealedKey, pass: String, session: DmSession): PrivateKey =
        withContext(Dispatchers.Default) { DmCrypto.unlock(sealedKey, pass, session.user) }
