/*
 * Builds a map from peer id to the preview text of each conversation's last message, working on
 * the Default dispatcher. Withdrawn messages get a localized notice. Other messages are decrypted
 * with the conversation key built from the current key and the peer's key id. Rows whose last
 * message was sealed to a different key of ours, or that fail to decrypt, get no entry.
 */
package com.ixtavia.nativeapp.data

import java.security.PrivateKey

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

suspend fun latestMessageTexts(
        rows: JSONArray,
        session: DmSession,
        current: DmKey,
        usable: PrivateKey,
        keys: JSONObject
    ): Map<String, String> =
        withContext(Dispatchers.Default) {
            val out = mutableMapOf<String, String>()
            for (i in 0 until rows.length()) {
                val item = rows.getJSONObject(i)
                // Rows without a last message get no entry.
                val last = item.optJSONObject("last") ?: continue
                val peerId = item.getJSONObject("peer").getString("id")
                if (!last.isNull("withdrawnAt")) {
                    // The notice is set before the try, so withdrawn rows never reach decryption.
                    out[peerId] = session.t("Message withdrawn", "消息已撤回", "Mensaje retirado")
                    continue
                }
                try {
                    // A last message sealed to a key other than current gets no preview, not an
                    // error.
                    if (last.getString(
                            if (last.getBoolean("mine")) "senderKeyId" else "recipientKeyId"
                        ) != current.id
                    ) {
                        continue
                    }
                    val theirKeyId = last.getString(if (last.getBoolean("mine")) "recipientKeyId" else "senderKeyId")
                    val conversationKey = DmCrypto.conversation(usable, current.id, keys.getString(theirKeyId), theirKeyId)
                    // The associated string is senderKeyId>recipientKeyId, the same string
                    // sealEnvelope builds from the active key id when sending.
                    val plain = DmCrypto.decrypt(
                        DmCrypto.Envelope(last.getString("iv"), last.getString("ciphertext")),
                        conversationKey,
                        last.getString("senderKeyId") + ">" + last.getString("recipientKeyId")
                    )
                    out[peerId] = DmContent.decode(String(plain, Charsets.UTF_8)).text
                    // Zeroes the decrypted bytes once the preview text has been taken.
                    plain.fill(0)
                } catch (_: Throwable) {
                    // A row that fails to decrypt gets no preview.
                }
            }
            out
        }
