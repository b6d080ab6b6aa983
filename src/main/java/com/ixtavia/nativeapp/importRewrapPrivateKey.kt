package com.ixtavia.nativeapp

import com.ixtavia.nativeapp.data.DmCrypto
import java.security.PrivateKey

/**
 * Same DmCrypto.importPkcs8 call as importSyncPrivateKey, under the rewrap name.
 */
internal fun importRewrapPrivateKey(serverPkcs8: String, publicKey: String): PrivateKey =
    DmCrypto.importPkcs8(serverPkcs8, publicKey)
