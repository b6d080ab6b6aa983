/*
 * Derives a DmCrypto.Created from the new passphrase and session user off the main thread.
 */
package com.ixtavia.nativeapp.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun createNewKey(newPassphrase: String, session: DmSession): DmCrypto.Created =
            withContext(Dispatchers.Default) { DmCrypto.create(newPassphrase, session.user) }
