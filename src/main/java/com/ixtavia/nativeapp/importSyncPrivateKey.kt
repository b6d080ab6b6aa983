package com.ixtavia.nativeapp

import com.ixtavia.nativeapp.data.DmCrypto
import java.security.PrivateKey

/**
 * Imports the server-held account key into this device on sign-in.
 */
internal fun importSyncPrivateKey(serverPkcs8: String, publicKey: String): PrivateKey =
    DmCrypto.importPkcs8(serverPkcs8, publicKey)
