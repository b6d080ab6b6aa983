package com.ixtavia.nativeapp

import com.ixtavia.nativeapp.data.DmCrypto

/**
 * Creates a new DM key pair for [account] with its private key wrapped by [password].
 */
internal fun createDmKey(password: String, account: String) = DmCrypto.create(password, account)
