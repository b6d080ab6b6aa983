package com.ixtavia.nativeapp

import com.ixtavia.nativeapp.data.DmCrypto
import java.security.PrivateKey

/**
 * Imports the server-held account key before it is re-wrapped with a new password.
 */
internal fun importRewrapPrivateKey(serverPkcs8: String, publicKey: String): PrivateKey =
    DmCrypto.importPkcs8(serverPkcs8, publicKey)
