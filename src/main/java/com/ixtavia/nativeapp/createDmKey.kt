package com.ixtavia.nativeapp

import com.ixtavia.nativeapp.data.DmCrypto

/**
 * No declared return type; it is whatever DmCrypto.create returns.
 */
internal fun createDmKey(password: String, account: String) = DmCrypto.create(password, account)
