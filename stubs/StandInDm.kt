// Part of the stand-in for IxtaVia's web API (StandIn.kt): direct messages. It holds each account's message key
// record and the ciphertexts the app sends, which it cannot read; conversations, threads, edits, read marks,
// nudges, mute / block preferences and withdrawals are computed from them.
package com.ixtavia.nativeapp.standin

import java.util.UUID
import org.json.JSONObject

class DirectMessage(val id: String, val from: Account, val to: Account, val createdAt: Long) {
    var senderKeyId = ""
    var recipientKeyId = ""
    var iv = ""
    var ciphertext = ""
    var editedAt: Long? = null
    var readAt: Long? = null
    var withdrawnAt: Long? = null

    fun json(viewer: Account) = obj(
        "id" to id, "mine" to (from === viewer), "senderKeyId" to senderKeyId, "recipientKeyId" to recipientKeyId,
        "iv" to iv, "ciphertext" to ciphertext, "createdAt" to createdAt, "editedAt" to editedAt, "readAt" to readAt,
        "withdrawnAt" to withdrawnAt,
    )
}

private val KEY_FIELDS = listOf("publicKey", "wrappedKey", "wrapSalt", "wrapIv", "wrapIterations", "wrapMode", "accountKeyPkcs8")

/** POST without an action publishes a new key (expectedKeyId names the one it replaces); the actions change the current one. */
internal fun StandIn.dmKeys(c: Call): JSONObject {
    val me = c.me
    if (c.method == "POST") {
        val body = c.json
        val action = c.text("action")
        val current = me.dmKey
        if (action.isEmpty()) {
            val expected = if (body.isNull("expectedKeyId")) null else c.text("expectedKeyId")
            if (expected != current?.getString("id")) fail(409, "The message key changed on another device. Reload and try again.")
            if (KEY_FIELDS.take(4).any { c.text(it).isEmpty() } || body.optInt("wrapIterations") <= 0) fail(400, "The message key is incomplete.")
            val key = JSONObject().put("id", UUID.randomUUID().toString()).put("wrapMode", "custom")
            KEY_FIELDS.filter { body.has(it) && !body.isNull(it) }.forEach { key.put(it, body.get(it)) }
            me.dmKey = key
            dmPublicKeys[key.getString("id")] = key.getString("publicKey")
        } else {
            if (action !in setOf("sync-account-unlock", "wrap-mode", "rewrap")) fail(400, "Unknown action.")
            if (current == null || current.getString("id") != c.text("keyId")) fail(409, "The message key changed on another device. Reload and try again.")
            KEY_FIELDS.drop(1).filter { body.has(it) && !body.isNull(it) }.forEach { current.put(it, body.get(it)) }
        }
    }
    return obj("key" to me.dmKey)
}

private fun StandIn.peer(ref: String) =
    accounts.find { it.id == ref || it.handle.equals(ref.removePrefix("@"), ignoreCase = true) } ?: fail(404, "This person could not be found.")

private fun Account.peer() = obj("id" to id, "name" to name, "handle" to handle, "avatarUrl" to avatarUrl, "uid" to uid)

private fun canSend(from: Account, to: Account) = to.id !in from.dmBlocked && from.id !in to.dmBlocked

/** The public keys of the key ids [messages] use, and of [more]. */
private fun StandIn.keys(messages: List<DirectMessage>, vararg more: String?) =
    (messages.flatMap { listOf(it.senderKeyId, it.recipientKeyId) } + more.filterNotNull()).distinct()
        .mapNotNull { id -> dmPublicKeys[id]?.let { id to it } }.toMap()

private fun StandIn.between(a: Account, b: Account) =
    directMessages.filter { (it.from === a && it.to === b) || (it.from === b && it.to === a) }

internal fun StandIn.dmConversations(c: Call): JSONObject {
    val me = c.me
    val byPeer = directMessages.filter { it.from === me || it.to === me }.groupBy { if (it.from === me) it.to else it.from }
    val rows = byPeer.entries.sortedByDescending { it.value.last().createdAt }.map { (peer, messages) ->
        obj(
            "peer" to peer.peer(), "unread" to messages.count { it.to === me && it.readAt == null && it.withdrawnAt == null },
            "muted" to (peer.id in me.dmMuted), "blocked" to (peer.id in me.dmBlocked), "last" to messages.last().json(me),
        )
    }
    return obj("conversations" to rows, "keys" to keys(byPeer.values.map { it.last() }, me.dmKey?.getString("id")))
}

internal fun StandIn.dmThread(c: Call): JSONObject {
    val me = c.me
    val peer = peer(c.query["with"].orEmpty())
    val messages = between(me, peer)
    val peerKey = peer.dmKey
    return obj(
        "peer" to peer.peer(), "self" to (peer === me), "messages" to messages.map { it.json(me) },
        "keys" to keys(messages, me.dmKey?.getString("id"), peerKey?.getString("id")),
        "peerKey" to peerKey?.let { obj("id" to it.getString("id"), "publicKey" to it.getString("publicKey")) },
        "preferences" to obj("muted" to (peer.id in me.dmMuted), "blocked" to (peer.id in me.dmBlocked), "canSend" to canSend(me, peer)),
    )
}

/** /api/dm/send and /api/dm/edit: the ciphertext sealed from the sender's current key to the recipient's key. */
internal fun StandIn.dmSend(c: Call): JSONObject {
    val me = c.me
    val peer = peer(c.text("to"))
    if (peer === me || !canSend(me, peer)) fail(403, "You cannot message this person.")
    if (c.text("senderKeyId") != me.dmKey?.getString("id")) fail(409, "Your message key changed. Reload and try again.")
    if (c.text("iv").isEmpty() || c.text("ciphertext").isEmpty()) fail(400, "The message is empty.")
    val message = if (c.path.endsWith("/edit")) {
        val original = directMessages.find { it.id == c.text("id") && it.from === me && it.to === peer && it.withdrawnAt == null }
            ?: fail(404, "This message can no longer be edited.")
        if (c.text("recipientKeyId") != original.recipientKeyId) fail(409, "The message was sealed to another key.")
        original.also { it.editedAt = tick(); it.readAt = null }
    } else {
        if (c.text("recipientKeyId") != peer.dmKey?.getString("id")) fail(409, "Their message key changed. Reload and try again.")
        DirectMessage(UUID.randomUUID().toString(), me, peer, tick()).also { directMessages += it; it.recipientKeyId = c.text("recipientKeyId") }
    }
    message.senderKeyId = c.text("senderKeyId")
    message.iv = c.text("iv")
    message.ciphertext = c.text("ciphertext")
    return obj("message" to message.json(me))
}

/** Marks the listed messages from a peer read, each only in the version (editedAt) that was displayed. */
internal fun StandIn.dmRead(c: Call): JSONObject {
    val me = c.me
    val peer = peer(c.text("with"))
    val shown = c.json.optJSONArray("messages")
    var read = 0
    for (i in 0 until (shown?.length() ?: 0)) {
        val item = shown!!.optJSONObject(i) ?: continue
        val message = directMessages.find { it.id == item.optString("id") && it.from === peer && it.to === me } ?: continue
        if (message.readAt == null && (message.editedAt ?: 0) == item.optLong("editedAt")) {
            message.readAt = tick()
            read++
        }
    }
    return obj("read" to read)
}

/** Ready when the peer has a key; otherwise the peer is told someone wants to message them. */
internal fun StandIn.dmNudge(c: Call): JSONObject {
    val me = c.me
    val peer = peer(c.text("to"))
    if (peer.dmKey != null) return obj("ready" to true)
    if (!canSend(me, peer)) fail(403, "You cannot message this person.")
    notify(peer, "${me.name} (@${me.handle}) wants to send you direct messages. Set up messages to reply.")
    return obj("ready" to false)
}

internal fun StandIn.dmPreferences(c: Call): JSONObject {
    val me = c.me
    val peer = peer(c.text("with"))
    val set = when (c.text("choice")) {
        "muted" -> me.dmMuted
        "blocked" -> me.dmBlocked
        else -> fail(400, "Unknown preference.")
    }
    if (c.json.optBoolean("value")) set += peer.id else set -= peer.id
    return obj("preferences" to obj("muted" to (peer.id in me.dmMuted), "blocked" to (peer.id in me.dmBlocked)))
}

internal fun StandIn.dmWithdraw(c: Call): JSONObject {
    val me = c.me
    val message = directMessages.find { it.id == c.text("id") && it.from === me && it.withdrawnAt == null }
        ?: fail(404, "This message can no longer be withdrawn.")
    message.withdrawnAt = tick()
    message.iv = ""
    message.ciphertext = ""
    return obj("message" to message.json(me))
}

private fun StandIn.directUnread(account: Account) =
    directMessages.filter { it.to === account && it.readAt == null && it.withdrawnAt == null && it.from.id !in account.dmMuted }

internal fun StandIn.directNotifications(account: Account): JSONObject {
    val unread = directUnread(account)
    val latest = unread.maxByOrNull { it.createdAt }
    return obj("unread" to unread.size, "latestId" to latest?.id, "latestAt" to latest?.createdAt)
}

internal fun StandIn.directUnreadCount(account: Account) = directUnread(account).size
