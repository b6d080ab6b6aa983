/*
 * Rebuilds a PrivateKey from the key's PKCS#8 field and sealed public key on the Default
 * dispatcher.
 */
package com.ixtavia.nativeapp.data

import java.security.PrivateKey

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun importPrivateKey(key: DmKey): PrivateKey = withContext(Dispatchers.Default) {
        DmCrypto.importPkcs8(key.accountKeyPkcs8, key.sealed.publicKey())
    }
