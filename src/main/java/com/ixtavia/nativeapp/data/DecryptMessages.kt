package com.ixtavia.nativeapp.data

import java.security.PrivateKey

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

/**
 * Decrypts every message with the conversation key derived from [current] and the peer key id
 * recorded on that message. Withdrawn rows and rows that fail to decrypt get null content.
 */
suspend fun decryptMessages(result: JSONObject, current: DmKey, usable: PrivateKey): List<DmMessage> =
    withContext(Dispatchers.Default) {
        val messages = result.getJSONArray("messages")
        val keys = result.getJSONObject("keys")
        (0 until messages.length()).map { i ->
            val item = messages.getJSONObject(i)
            // Any failure here (withdrawn, key mismatch, missing peer key, bad ciphertext or
            // decode) becomes null content, and the row is still returned.
            val content = runCatching {
                check(item.isNull("withdrawnAt"))
                val mine = item.getBoolean("mine")
                // Only rows whose own-side key id equals current.id can be opened with usable.
                // Rows sealed to another of our keys get null content.
                check(item.getString(if (mine) "senderKeyId" else "recipientKeyId") == current.id)
                val theirKeyId = item.getString(if (mine) "recipientKeyId" else "senderKeyId")
                val conversationKey = DmCrypto.conversation(usable, current.id, keys.getString(theirKeyId), theirKeyId)
                // The associated data is always "senderKeyId>recipientKeyId", in that order
                // whichever side we were. It must match what the sender bound.
                val plain = DmCrypto.decrypt(
                    DmCrypto.Envelope(item.getString("iv"), item.getString("ciphertext")),
                    conversationKey,
                    item.getString("senderKeyId") + ">" + item.getString("recipientKeyId")
                )
                DmContent.decode(String(plain, Charsets.UTF_8))
            }.getOrNull()
            DmMessage(item, content)
        }
    }
