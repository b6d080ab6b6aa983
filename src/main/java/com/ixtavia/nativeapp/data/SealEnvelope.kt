package com.ixtavia.nativeapp.data

import java.security.PrivateKey

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun sealEnvelope(
        content: DmContent,
        usable: PrivateKey,
        active: DmKey,
        publicKey: String,
        recipientKeyId: String
    ): DmCrypto.Envelope = withContext(Dispatchers.Default) {
        val clear = content.encode().toByteArray(Charsets.UTF_8)
        // "activeId>recipientKeyId" is the senderKeyId>recipientKeyId string the reading side
        // rebuilds from the stored row.
        DmCrypto.encrypt(clear, DmCrypto.conversation(usable, active.id, publicKey, recipientKeyId), "${active.id}>$recipientKeyId")
    }
