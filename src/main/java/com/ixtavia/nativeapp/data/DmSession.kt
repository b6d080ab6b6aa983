/*
 * Holds the Compose-observable state of a direct-message screen for one account, and drives it
 * through dm endpoints on `api`, a local vault and encryption helpers. `refresh` loads the
 * published key record and obtains a private key, either from an account-supplied PKCS8 key or
 * from the vault copy. It then sets `phase` to setup, locked or ready, and only in ready does it
 * load conversations and decrypted previews. `unlock` and `resetKey` unwrap or create a key,
 * optionally store it in the vault, then call `refresh`; `open` loads one thread, and the other
 * actions post a change and reopen it. Each suspending method captures `generation` first and
 * rechecks `valid` after each await, so `lock` and `dispose` cause in-flight results to be
 * dropped, while `threadRequest` does the same for overlapping `open` calls.
 */
package com.ixtavia.nativeapp.data

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.net.URLEncoder
import java.security.KeyFactory
import java.security.PrivateKey
import java.security.spec.PKCS8EncodedKeySpec
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class DmSession(private val api: Api, val user: String, val locale: String) {
    /**
     * Takes the values "loading", "setup", "locked", "ready" and "failed"; only `refresh` sets
     * "failed", and only while the phase is still "loading".
     */
    var phase by mutableStateOf("loading")
        private set
    var error by mutableStateOf<String?>(null)
    /**
     * Guards `unlock`, `resetKey`, `nudgePeer`, `send`, `preference` and `withdraw` against
     * running twice at once; `refresh` and `open` do not check it.
     */
    var busy by mutableStateOf(false)
        private set
    var conversations by mutableStateOf<List<DmConversation>>(emptyList())
        private set
    /**
     * Replaced only while the epoch captured by `refresh` is still valid, and cleared by `lock`
     * and `dispose`.
     */
    var previews by mutableStateOf<Map<String, String>>(emptyMap())
        private set
    var peer by mutableStateOf<DmPeer?>(null)
        private set
    var messages by mutableStateOf<List<DmMessage>>(emptyList())
        private set
    var canSend by mutableStateOf(false)
        private set
    var peerMissingKey by mutableStateOf(false)
        private set
    var nudgeSent by mutableStateOf(false)
        private set
    /**
     * `muted` and `blocked` mirror the preferences of the last opened thread and are not reset by
     * `closeThread`.
     */
    var muted by mutableStateOf(false)
        private set
    var blocked by mutableStateOf(false)
        private set
    /**
     * True when the peer's published public key differs from the pinned one; it forces `canSend`
     * to false until `acceptKey` rewrites the pin.
     */
    var changed by mutableStateOf(false)
        private set
    /**
     * Derived from the own and peer public keys, and null when the peer has no published key.
     */
    var safety by mutableStateOf<String?>(null)
        private set

    private var record: DmKey? = null
    private var privateKey: PrivateKey? = null
    private var thread: JSONObject? = null
    /**
     * Epoch counter that `lock` and `dispose` increment; work that started under an older value
     * fails `valid` and writes no state.
     */
    @Volatile private var generation = 0
    @Volatile private var closed = false
    /**
     * Stops re-entrant refreshes, so a `refresh` called from `unlock`, `resetKey` or `send` while
     * another is running returns at once.
     */
    private var refreshing = false
    /**
     * Incremented by each `open` and by `closeThread`; an `open` applies its response only if it
     * is still the latest request.
     */
    private var threadRequest = 0
    /**
     * Message versions already reported as read in the current thread, so that `displayed` posts
     * each version once.
     */
    private val seen = mutableSetOf<String>()
    /**
     * In-memory cache of pinned peer public keys by peer id, checked before the vault; it survives
     * `closeThread` and `lock`.
     */
    private val pins = mutableMapOf<String, String>()

    val currentKeyId: String? get() = record?.id
    val wrapMode: String get() = record?.wrapMode ?: "custom"

    // Results of work started before a lock, dispose or account switch are dropped.
    private fun valid(epoch: Int): Boolean = !closed && epoch == generation && api.accountId == user

    /**
     * With the Spanish text defaulting to `en`, callers that pass only two strings show English
     * for an "es" locale.
     */
    fun t(en: String, cn: String, es: String = en): String = when (normalizeLocaleTag(locale)) {
        "zh" -> cn
        "es" -> es
        else -> en
    }

    /**
     * Any missing required field throws JSONException, which the callers' catch blocks turn into
     * an error; any wrapMode other than "account" becomes "custom".
     */
    private fun key(raw: JSONObject?): DmKey? {
        if (raw == null) return null
        return DmKey(
            raw.getString("id"),
            DmCrypto.SealedKey(
                raw.getString("publicKey"), raw.getString("wrappedKey"), raw.getString("wrapSalt"),
                raw.getString("wrapIv"), raw.getInt("wrapIterations")
            ),
            if (raw.optString("wrapMode", "custom") == "account") "account" else "custom",
            raw.nullableText("accountKeyPkcs8")
        )
    }

    /**
     * A blank name becomes a dash, and a missing uid becomes 0 through `optLong`.
     */
    private fun peer(raw: JSONObject): DmPeer =
        DmPeer(raw.getString("id"), raw.optString("name").ifBlank { "—" }, raw.optString("handle"), raw.nullableText("avatarUrl"), raw.optLong("uid"))

    private suspend fun get(path: String): JSONObject = api.dmGet(path, user)
    private suspend fun post(path: String, body: JSONObject): JSONObject = api.dmPost(path, body, user)

    /**
     * Prefers the exception's own message and falls back to a localized generic text.
     */
    private fun fail(e: Exception) {
        error = e.message ?: t(
            "Unable to complete this request. Try again.", "暂时无法完成请求，请重试。", "No se pudo completar esta solicitud. Inténtalo de nuevo."
        )
    }

    /**
     * Stores the key's encoded bytes as base64, together with its id, in a JSON envelope under
     * "dm:$user". A null encoding skips storage. The second `valid` check removes the entry if a
     * lock or dispose happened during the write, and both byte arrays are zeroed afterwards.
     */
    private suspend fun persistKeyInVault(keyId: String, key: PrivateKey, epoch: Int) {
        withContext(Dispatchers.IO) {
            if (!valid(epoch)) return@withContext
            val der = key.encoded ?: return@withContext
            val envelope = JSONObject().put("id", keyId).put("der", DmCrypto.base64(der)).toString().toByteArray()
            try {
                api.vault.write("dm:$user", envelope)
                if (!valid(epoch)) api.vault.remove("dm:$user")
            } finally {
                der.fill(0)
                envelope.fill(0)
            }
        }
    }

    suspend fun refresh() {
        if (refreshing || closed || api.accountId != user) return
        refreshing = true
        val epoch = generation
        try {
            val response = get("/api/dm/keys")
            val nextKey = key(response.optJSONObject("key"))
            if (!valid(epoch)) return
            // A changed key id, including a change to or from null, means the unlocked key and
            // decrypted messages belong to another key, so both are discarded.
            if (record?.id != nextKey?.id) {
                privateKey = null
                messages = emptyList()
            }
            record = nextKey
            // With no published key the user must create one, so loading stops at setup.
            if (nextKey == null) {
                phase = "setup"
                return
            }
            // A key supplied with the record is imported directly and copied to the vault; import
            // and storage failures are swallowed, so the vault path below still runs.
            if (privateKey == null && !nextKey.accountKeyPkcs8.isNullOrBlank()) {
                val direct = runCatching { importPrivateKey(nextKey) }.getOrNull()
                if (!valid(epoch)) return
                if (direct != null) {
                    privateKey = direct
                    runCatching { persistKeyInVault(nextKey.id, direct, epoch) }
                }
            }
            if (privateKey == null) {
                // The vault copy is used only if its id matches the current record and
                // `verifyPair` does not throw for the published public key; any parse or verify
                // exception yields null through `runCatching`, which leaves the session locked.
                val cached = runCatching {
                    withContext(Dispatchers.IO) {
                        api.vault.read("dm:$user")?.let { envelope ->
                            try {
                                val item = JSONObject(String(envelope))
                                if (item.getString("id") == nextKey.id) {
                                    val der = DmCrypto.bytes(item.getString("der"))
                                    try {
                                        KeyFactory.getInstance("EC").generatePrivate(PKCS8EncodedKeySpec(der))
                                            .also { DmCrypto.verifyPair(it, nextKey.sealed.publicKey) }
                                    } finally {
                                        der.fill(0)
                                    }
                                } else null
                            } finally {
                                envelope.fill(0)
                            }
                        }
                    }
                }.getOrNull()
                if (!valid(epoch)) return
                // An unlock that finished during the read keeps its key.
                privateKey = privateKey ?: cached
            }
            phase = if (privateKey == null) "locked" else "ready"
            if (phase != "ready") return
            val conversationResponse = get("/api/dm/conversations")
            val rows = conversationResponse.getJSONArray("conversations")
            if (!valid(epoch)) return
            // A row missing peer, unread, muted or blocked throws, and the catch below reports it.
            conversations = (0 until rows.length()).map { offset ->
                val row = rows.getJSONObject(offset)
                DmConversation(
                    peer(row.getJSONObject("peer")), row.getInt("unread"), row.getBoolean("muted"), row.getBoolean("blocked")
                )
            }
            val mine = checkNotNull(privateKey)
            val keys = conversationResponse.getJSONObject("keys")
            // Preview decryption runs on the Default dispatcher, off the caller's thread.
            val latest = withContext(Dispatchers.Default) {
                latestMessageTexts(rows, this@DmSession, nextKey, mine, keys)
            }
            if (valid(epoch)) previews = latest
        } catch (e: Exception) {
            if (valid(epoch)) {
                // A failure before the first successful load marks the phase as failed; later
                // failures keep the current phase and only set `error`.
                if (phase == "loading") phase = "failed"
                fail(e)
            }
        } finally {
            refreshing = false
        }
    }

    suspend fun unlock(pass: String, remember: Boolean) {
        if (busy) return
        busy = true
        error = null
        val epoch = generation
        try {
            // The record is fetched fresh rather than taken from `record`, so an unlock works even
            // if `refresh` has not finished.
            val keyRecord = key(get("/api/dm/keys").optJSONObject("key"))
            if (!valid(epoch)) return
            val usable: PrivateKey
            val published: DmKey
            if (keyRecord != null) {
                usable = unlockKey(keyRecord.sealed, pass, this)
                published = keyRecord
            } else {
                // Creating a key is allowed only from the setup phase; otherwise the check throws
                // and the generic unlock message is shown.
                check(phase == "setup")
                val made = createKeyForUnlock(pass, this)
                if (!valid(epoch)) return
                val sealed = made.sealed()
                published = key(
                    post(
                        "/api/dm/keys", JSONObject()
                            .put("publicKey", sealed.publicKey).put("wrappedKey", sealed.wrappedKey).put("wrapSalt", sealed.wrapSalt)
                            .put("wrapIv", sealed.wrapIv).put("wrapIterations", sealed.wrapIterations).put("wrapMode", "custom")
                            .put("expectedKeyId", JSONObject.NULL)
                    ).getJSONObject("key")
                )!!
                // Throws if the server returns a key other than the one just made, so a mismatched
                // record is never paired with this private key.
                check(published.sealed.publicKey == sealed.publicKey)
                usable = made.privateKey()
            }
            if (!valid(epoch)) return
            // When `remember` is false, any earlier vault copy is removed so that a later
            // `refresh` stays locked.
            if (remember) persistKeyInVault(published.id, usable, epoch)
            else withContext(Dispatchers.IO) { if (valid(epoch)) api.vault.remove("dm:$user") }
            if (!valid(epoch)) return
            record = published
            privateKey = usable
            phase = "ready"
            // Reloads conversations and previews with the new key.
            refresh()
        } catch (e: Exception) {
            if (valid(epoch)) {
                // Server errors are shown as sent; everything else, including a wrong passphrase
                // and failed checks, gets the generic unlock text.
                error = if (e is ApiException) {
                    e.message
                } else {
                    t(
                        "Could not unlock messages. Check the message passphrase and try again.", "无法解锁私信，请检查私信口令后重试。", "No se pudieron desbloquear los mensajes. Revisa la frase de acceso e inténtalo de nuevo."
                    )
                }
            }
        } finally {
            busy = false
        }
    }

    suspend fun resetKey(newPassphrase: String, remember: Boolean): Boolean {
        // A passphrase shorter than 8 characters returns false without setting `error`.
        if (busy || newPassphrase.length < 8) return false
        busy = true
        error = null
        val epoch = generation
        return try {
            val current = key(get("/api/dm/keys").optJSONObject("key"))
            if (!valid(epoch)) return false
            val replacement = createNewKey(newPassphrase, this)
            if (!valid(epoch)) return false
            val sealed = replacement.sealed()
            val published = key(
                post(
                    "/api/dm/keys", JSONObject()
                        .put("publicKey", sealed.publicKey).put("wrappedKey", sealed.wrappedKey).put("wrapSalt", sealed.wrapSalt)
                        .put("wrapIv", sealed.wrapIv).put("wrapIterations", sealed.wrapIterations).put("wrapMode", "custom")
                        .put("expectedKeyId", current?.id ?: JSONObject.NULL)
                ).getJSONObject("key")
            )!!
            check(published.sealed.publicKey == sealed.publicKey)
            if (remember) persistKeyInVault(published.id, replacement.privateKey(), epoch)
            else withContext(Dispatchers.IO) { if (valid(epoch)) api.vault.remove("dm:$user") }
            if (!valid(epoch)) return false
            record = published
            privateKey = replacement.privateKey()
            phase = "ready"
            refresh()
            true
        } catch (e: Exception) {
            if (valid(epoch)) fail(e)
            false
        } finally {
            busy = false
        }
    }

    suspend fun open(handle: String) {
        if (phase != "ready") return
        val request = ++threadRequest
        val epoch = generation
        try {
            // The handle is URL-encoded, so characters such as spaces or & cannot break the query
            // string.
            val response = get("/api/dm/thread?with=${URLEncoder.encode(handle, "UTF-8")}")
            val nextPeer = peer(response.getJSONObject("peer"))
            // Returns silently if the session was locked or disposed mid-request and no key
            // remains.
            val current = record ?: return
            val mine = privateKey ?: return
            val decrypted = decryptMessages(response, current, mine)
            if (!valid(epoch) || request != threadRequest) return
            // `seen` and `nudgeSent` reset only when switching to a different peer; reopening the
            // same thread keeps them.
            if (peer?.id != nextPeer.id) {
                seen.clear()
                nudgeSent = false
            }
            peer = nextPeer
            thread = response
            messages = decrypted
            val preferences = response.getJSONObject("preferences")
            muted = preferences.getBoolean("muted")
            blocked = preferences.getBoolean("blocked")
            val remote = response.optJSONObject("peerKey")?.getString("publicKey")
            val pin = "dm-peer:$user:${nextPeer.id}"
            // The pin is looked up in `pins` first and falls back to the vault entry named by
            // `pin`.
            val pinned = pins[nextPeer.id] ?: withContext(Dispatchers.IO) { api.vault.read(pin)?.toString(Charsets.UTF_8) }
            if (!valid(epoch) || request != threadRequest) return
            // A key that differs from the pinned one blocks sending until accepted.
            changed = pinned != null && pinned != remote
            // Trust on first use: the first key seen for a peer is pinned in both the vault and
            // the cache.
            if (pinned == null && remote != null) {
                withContext(Dispatchers.IO) { api.vault.write(pin, remote.toByteArray()) }
                pins[nextPeer.id] = remote
            }
            safety = remote?.let { DmCrypto.safety(current.sealed.publicKey, it) }
            val isSelf = response.getBoolean("self")
            val allowed = preferences.getBoolean("canSend")
            // Set only when the peer has no key but sending would otherwise be allowed, and the
            // peer is neither self nor blocked.
            peerMissingKey = remote == null && !isSelf && !blocked && allowed
            // For example, a remote key, allowed true, not self and a pin equal to the remote key
            // give true; a pin that differs sets `changed` and gives false.
            canSend = remote != null && allowed && !isSelf && !changed
        } catch (e: Exception) {
            if (valid(epoch) && request == threadRequest) fail(e)
        }
    }

    suspend fun nudgePeer() {
        val target = peer ?: return
        if (busy || nudgeSent) return
        busy = true
        error = null
        val epoch = generation
        try {
            // Addresses the peer by handle, or by id when the handle is blank.
            val response = post("/api/dm/nudge", JSONObject().put("to", target.handle.ifBlank { target.id }))
            if (valid(epoch) && peer?.id == target.id) {
                nudgeSent = true
                // A ready reply means the peer may now have a key, so the thread is reopened to
                // recompute `canSend`.
                if (response.optBoolean("ready")) open(target.handle)
            }
        } catch (e: Exception) {
            if (valid(epoch)) fail(e)
        } finally {
            busy = false
        }
    }

    suspend fun acceptKey() {
        val target = peer ?: return
        // Trusts the key from the last loaded thread, not a freshly fetched one.
        val publicKey = thread?.optJSONObject("peerKey")?.getString("publicKey") ?: return
        try {
            withContext(Dispatchers.IO) { api.vault.write("dm-peer:$user:${target.id}", publicKey.toByteArray()) }
            pins[target.id] = publicKey
            // Reopening recomputes `changed` and `canSend` against the new pin.
            open(target.handle)
        } catch (e: Exception) {
            fail(e)
        }
    }

    suspend fun send(content: DmContent, editing: DmMessage? = null): Boolean {
        val current = record ?: return false
        val mine = privateKey ?: return false
        val target = peer ?: return false
        val loaded = thread ?: return false
        // Text must be non-blank and at most 2000 characters.
        if (!canSend || busy || content.text.isBlank() || content.text.length > 2000) return false
        busy = true
        error = null
        val epoch = generation
        return try {
            val targetKey = loaded.getJSONObject("peerKey")
            // An edit is encrypted to the recipient key of the original message, looked up in the
            // thread's keys map, falling back to the peer's current key and its id.
            val recipientId = editing?.raw?.getString("recipientKeyId")
                ?.takeIf { loaded.getJSONObject("keys").optString(it).isNotBlank() } ?: targetKey.getString("id")
            val publicKey = loaded.getJSONObject("keys").optString(recipientId).takeIf(String::isNotBlank) ?: targetKey.getString("publicKey")
            val encrypted = sealEnvelope(content, mine, current, publicKey, recipientId)
            if (!valid(epoch)) return false
            // An edit posts to the edit endpoint and adds the original message id.
            post(
                if (editing == null) "/api/dm/send" else "/api/dm/edit", JSONObject()
                    .put("to", target.handle).put("senderKeyId", current.id).put("recipientKeyId", recipientId)
                    .put("iv", encrypted.iv).put("ciphertext", encrypted.ciphertext)
                    .also { if (editing != null) it.put("id", editing.id) }
            )
            if (!valid(epoch)) return false
            // Reloads the thread so the sent or edited message appears.
            if (peer?.id == target.id) open(target.handle)
            true
        } catch (e: Exception) {
            if (valid(epoch)) {
                fail(e)
                // A failure may come from a rotated key, so the session refreshes and reopens; the
                // refresh is skipped if one is already running.
                refresh()
                if (peer?.id == target.id) open(target.handle)
            }
            false
        } finally {
            busy = false
        }
    }

    suspend fun displayed(message: DmMessage) {
        val target = peer ?: return
        // Skips own, read, withdrawn and undecryptable messages; `seen.add` returns false for a
        // version already posted.
        if (message.mine || message.read || message.withdrawn || message.content == null || !seen.add(message.version)) return
        try {
            post(
                "/api/dm/read", JSONObject()
                    .put("with", target.handle)
                    .put("messages", JSONArray().put(JSONObject().put("id", message.id).put("editedAt", message.raw.opt("editedAt") ?: JSONObject.NULL)))
            )
        } catch (e: Exception) {
            // Forgets the version so that the next display retries the read report.
            seen.remove(message.version)
        }
    }

    suspend fun preference(choice: String, value: Boolean) {
        val target = peer ?: return
        if (busy) return
        val epoch = generation
        busy = true
        try {
            post("/api/dm/preferences", JSONObject().put("with", target.handle).put("choice", choice).put("value", value))
            // Reopening reloads `muted`, `blocked` and `canSend` from the server.
            if (valid(epoch) && peer?.id == target.id) open(target.handle)
        } catch (e: Exception) {
            if (valid(epoch)) fail(e)
        } finally {
            busy = false
        }
    }

    suspend fun withdraw(message: DmMessage) {
        val target = peer ?: return
        // Only own messages can be withdrawn.
        if (busy || !message.mine) return
        val epoch = generation
        busy = true
        try {
            post("/api/dm/withdraw", JSONObject().put("id", message.id))
            if (valid(epoch) && peer?.id == target.id) open(target.handle)
        } catch (e: Exception) {
            if (valid(epoch)) fail(e)
        } finally {
            busy = false
        }
    }

    suspend fun lock() {
        // Incremented before clearing state, so in-flight work already fails `valid`.
        generation++
        privateKey = null
        closeThread()
        conversations = emptyList()
        previews = emptyMap()
        phase = "locked"
        try {
            // `record` is kept; without the vault copy, the next `refresh` stays locked unless the
            // record carries an account key.
            withContext(Dispatchers.IO) { api.vault.remove("dm:$user") }
        } catch (e: Exception) {
            fail(e)
        }
    }

    fun closeThread() {
        // Makes any pending `open` discard its result; `muted`, `blocked`, `changed` and `safety`
        // are left as they were.
        threadRequest++
        peer = null
        thread = null
        messages = emptyList()
        seen.clear()
        canSend = false
        peerMissingKey = false
        nudgeSent = false
    }

    fun dispose() {
        // Unlike `lock`, this keeps the vault copy, but `closed` makes `valid` false from now on
        // and `refresh` return at once.
        closed = true
        generation++
        privateKey = null
        closeThread()
        conversations = emptyList()
        previews = emptyMap()
    }
}
