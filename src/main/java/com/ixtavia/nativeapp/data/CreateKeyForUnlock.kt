/*
 * Derives a DmCrypto.Created from the passphrase and session user on the Default dispatcher.
 */
package com.ixtavia.nativeapp.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun createKeyForUnlock(pass: String, session: DmSession): DmCrypto.Created =
            withContext(Dispatchers.Default) { DmCrypto.create(pass, session.user) }
