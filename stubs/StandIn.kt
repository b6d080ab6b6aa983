// A stand-in for IxtaVia's web API and course-content host, for the app's tests and for trying the app on this
// machine. It runs on the JDK's own HTTP server on 127.0.0.1, keeps everything in memory and computes every answer
// from the requests before it. Email cannot be sent here, so emailed codes are printed to its console.
// Start it with the command in README.md, or in a test with StandIn.start().
package com.ixtavia.nativeapp.standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.time.Instant
import java.util.Base64
import java.util.Random
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class StandIn private constructor(port: Int, internal val assets: File) {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0)
    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    internal val accounts = mutableListOf<Account>()
    internal val sessions = mutableMapOf<String, Session>()
    private val codes = mutableMapOf<String, Code>()
    private val lastCodes = mutableMapOf<String, String>()
    private val googleRequests = mutableMapOf<String, GoogleRequest>()
    internal val media = mutableMapOf<String, Media>()
    internal val verifications = mutableListOf<Verification>()
    internal val posts = mutableListOf<Post>()
    internal val friendRequests = mutableListOf<FriendRequest>()
    internal val directMessages = mutableListOf<DirectMessage>()
    internal val dmPublicKeys = mutableMapOf<String, String>()
    private val random = Random()
    private var clockOffset = 0L
    private var lastTick = 0L
    private var nextUid = 10001L

    // Content host: the published manifests and files by their sha256, and the latest.json pointing at one.
    private val manifests = mutableMapOf<String, ByteArray>()
    private val blobs = mutableMapOf<String, ByteArray>()
    private var manifest: JSONObject? = null
    private var latest: ByteArray? = null

    init {
        loadBundledLibrary()
        server.createContext("/") { handle(it) }
        server.start()
    }

    /** The last code emailed to [email], as the person trying the app reads it on the console. */
    @Synchronized fun lastCode(email: String): String? = lastCodes[email.trim().lowercase()]

    /** Moves the stand-in's clock on, so codes and sign-in requests can expire in a test. */
    @Synchronized fun advanceClock(millis: Long) { clockOffset += millis }

    fun stop() = server.stop(0)

    internal fun now() = System.currentTimeMillis() + clockOffset

    /** A time that is later than every earlier one, so createdAt orders posts and messages. */
    internal fun tick(): Long = maxOf(now(), lastTick + 1).also { lastTick = it }

    private fun handle(x: HttpExchange) {
        try {
            val call = Call(this, x)
            val reply = synchronized(this) {
                try {
                    dispatch(call).let { it as? Reply ?: Reply(200, it) }
                } catch (e: Exception) {
                    if (e !is Fail) e.printStackTrace()
                    Reply((e as? Fail)?.status ?: 500, obj("error" to (e.message ?: e.toString())))
                }
            }
            val bytes = reply.bytes()
            call.setCookies.forEach { x.responseHeaders.add("Set-Cookie", it) }
            x.responseHeaders.add("Content-Type", reply.type)
            x.sendResponseHeaders(reply.status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            x.responseBody.write(bytes)
        } finally {
            x.close()
        }
    }

    private fun dispatch(c: Call): Any {
        if (c.method == "GET" && c.path.startsWith("/downloads/content/")) return content(c.path.substringAfter("/downloads/content/"))
        // The app signs account requests with the account it believes is signed in; another one is refused.
        val claimed = c.query["accountId"] ?: c.json.optString("accountId").takeIf { it.isNotEmpty() }
        if (claimed != null && claimed != c.me.id) fail(403, "The signed-in account changed.")
        return when (c.route) {
            "GET /api/auth/session" -> sessionInfo(c)
            "POST /api/auth/login" -> login(c)
            "POST /api/auth/logout" -> logout(c)
            "POST /api/auth/register-code" -> registerCode(c)
            "POST /api/auth/verify-code" -> run {
                checkCode(c.text("email").lowercase(), "register", c.text("code"), consume = false)
                obj("verified" to true)
            }
            "POST /api/auth/register" -> register(c)
            "POST /api/auth/client/start" -> googleStart(c)
            "GET /api/auth/client/browser" -> googleBrowser(c)
            "POST /api/auth/client/poll" -> googlePoll(c)
            "POST /api/auth/password" -> password(c)
            "POST /api/auth/email" -> email(c)
            "POST /api/auth/verify" -> verifyEmail(c)
            "GET /api/profile", "POST /api/profile" -> if (c.method == "GET") profile(c) else saveProfile(c)
            "POST /api/media" -> uploadMedia(c)
            "GET /media/{id}" -> mediaFile(c)
            "POST /api/appeal" -> appeal(c)
            "POST /api/verify" -> verificationRequest(c)
            "POST /api/account/privacy" -> privacy(c)
            "POST /api/account/locale" -> locale(c)
            "GET /api/account/email-subscription", "POST /api/account/email-subscription" -> emailSubscription(c)
            "GET /api/account/personalization", "POST /api/account/personalization" -> personalization(c)
            "POST /api/account/delete" -> deleteAccount(c)
            "POST /api/account/activity" -> activity(c)
            "GET /api/account/notifications" -> notifications(c)
            "GET /api/account/learning", "PUT /api/account/learning" -> learning(c)
            "GET /api/devices", "PATCH /api/devices", "DELETE /api/devices" -> devices(c)
            "GET /api/messages", "POST /api/messages" -> messages(c)
            "GET /api/models" -> catalog(c)
            "GET /api/tracking/state" -> trackingState(c)
            "POST /api/tracking/banked-resets" -> useBankedReset(c)
            "GET /api/tracking/progress/export" -> exportProgress(c)
            "POST /api/tracking/progress/import" -> importProgress(c)
            "POST /api/tracking/progress/clear" -> clearProgress(c)
            "GET /api/forum/posts", "POST /api/forum/posts" -> if (c.method == "GET") feed(c) else createPost(c)
            "GET /api/forum/posts/{id}" -> obj("post" to visiblePost(c).json(c.session?.account))
            "DELETE /api/forum/posts/{id}" -> deletePost(c)
            "GET /api/forum/posts/{id}/comments", "POST /api/forum/posts/{id}/comments" -> comments(c)
            "POST /api/forum/posts/{id}/reactions" -> react(c)
            "POST /api/forum/posts/{id}/view" -> view(c)
            "POST /api/forum/posts/{id}/visibility" -> setVisibility(c)
            "GET /api/forum/trending" -> trending(c)
            "GET /api/forum/search" -> search(c)
            "GET /api/forum/tags" -> tags(c)
            "GET /api/forum/management" -> management(c)
            "GET /api/profile/publications" -> publications(c)
            "GET /api/friends", "POST /api/friends" -> friends(c)
            "GET /api/friends/search" -> friendSearch(c)
            "GET /api/follows", "POST /api/follows", "PATCH /api/follows" -> follows(c)
            "GET /api/dm/keys", "POST /api/dm/keys" -> dmKeys(c)
            "GET /api/dm/conversations" -> dmConversations(c)
            "GET /api/dm/thread" -> dmThread(c)
            "POST /api/dm/send", "POST /api/dm/edit" -> dmSend(c)
            "POST /api/dm/read" -> dmRead(c)
            "POST /api/dm/nudge" -> dmNudge(c)
            "POST /api/dm/preferences" -> dmPreferences(c)
            "POST /api/dm/withdraw" -> dmWithdraw(c)
            else -> fail(404, "Not found.")
        }
    }

    // --- Accounts, sessions and codes ---

    private fun sessionInfo(c: Call): JSONObject {
        val account = c.session?.account ?: return obj("unread" to 0)
        return obj("user" to account.user(), "unread" to unread(account), "features" to obj("tracking" to true))
    }

    internal fun unread(account: Account) = account.messages.count { !it.read } + directUnreadCount(account)

    /** A new session for [account] on the calling device, sent back as the axiom_session cookie. */
    internal fun signIn(c: Call, account: Account): JSONObject {
        // Tokens are 64 lowercase hex characters, the only shape the app puts into a page's cookie.
        val session = Session(sha256(UUID.randomUUID().toString().toByteArray()), account, now(), if ("Android" in c.userAgent) "Android" else null)
        sessions[session.token] = session
        c.setCookies += "axiom_session=${session.token}; Path=/; HttpOnly; SameSite=Lax; Max-Age=2592000"
        return obj("user" to account.user())
    }

    private fun login(c: Call): JSONObject {
        val email = c.text("email").lowercase()
        val password = c.json.optString("password")
        if (email.isEmpty() || password.isEmpty()) fail(400, "Enter your email and password.")
        val account = accounts.find { it.email == email } ?: fail(404, "No account uses this email address.")
        if (account.password == null) fail(401, "This account has no password yet. Sign in with Google.")
        if (account.password != password) fail(401, "The password is incorrect.")
        // A device that has not completed a coded sign-in for this account is asked for an emailed code first.
        val device = c.cookies["axiom_device"] ?: UUID.randomUUID().toString().also {
            c.setCookies += "axiom_device=$it; Path=/; HttpOnly; Max-Age=31536000"
        }
        if (device !in account.trustedDevices) {
            val code = c.text("code").ifEmpty { c.text("twoFactorCode") }
            if (code.isEmpty()) {
                sendCode(email, "sign-in")
                return obj("deviceVerification" to true, "email" to email, "sent" to true)
            }
            checkCode(email, "sign-in", code)
            account.trustedDevices += device
        }
        return signIn(c, account)
    }

    private fun logout(c: Call): JSONObject {
        c.session?.let { sessions.remove(it.token) }
        c.setCookies += "axiom_session=; Path=/; Max-Age=0"
        return obj("ok" to true)
    }

    private fun checkNewAccount(name: String, handle: String, email: String) {
        if (name.isEmpty()) fail(400, "Enter your name.")
        checkHandle(handle, null)
        checkFreeEmail(email)
    }

    internal fun checkFreeEmail(email: String) {
        if (!Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(email)) fail(400, "Enter a valid email address.")
        if (accounts.any { it.email == email }) fail(409, "An account already uses this email address.")
    }

    internal fun checkHandle(handle: String, owner: Account?) {
        // The app's own rule for a username (its sign-up form and hint).
        if (!Regex("[A-Za-z0-9_&?!]{2,30}").matches(handle)) fail(400, "A handle has 2 to 30 letters, digits or _ & ? !")
        if (accounts.any { it !== owner && it.handle.equals(handle, ignoreCase = true) }) fail(409, "This handle is already taken.")
    }

    private fun registerCode(c: Call): JSONObject {
        val email = c.text("email").lowercase()
        checkNewAccount(c.text("name"), c.text("handle").removePrefix("@"), email)
        sendCode(email, "register")
        return obj("sent" to true, "email" to email)
    }

    private fun register(c: Call): JSONObject {
        val email = c.text("email").lowercase()
        val name = c.text("name")
        val handle = c.text("handle").removePrefix("@")
        checkNewAccount(name, handle, email)
        val password = c.json.optString("password")
        checkNewPassword(password)
        checkCode(email, "register", c.text("code"))
        val account = newAccount(name, handle, email, password)
        account.birthDate = c.text("birthDate").ifEmpty { null }
        account.gender = c.text("gender").ifEmpty { null }
        for (key in listOf("foldEarlier", "collectActivity", "personalizedFeed")) {
            if (c.json.has(key)) account.preferences.put(key, c.json.optBoolean(key))
        }
        // The app's sign-up sends one switch for personalised recommendations, which rest on reading activity.
        if (c.json.optBoolean("enablePersonalization")) account.preferences.put("collectActivity", true).put("personalizedFeed", true)
        return signIn(c, account)
    }

    internal fun newAccount(name: String, handle: String, email: String, password: String?): Account {
        val account = Account(UUID.randomUUID().toString(), nextUid++, name, handle, email, password)
        accounts += account
        // Each account starts with two banked quota resets.
        repeat(2) { account.bankedResets[UUID.randomUUID().toString()] = now() + 30 * DAY }
        notify(account, "Welcome to IxtaVia, $name!")
        return account
    }

    internal fun notify(account: Account, body: String) {
        account.messages += Message(UUID.randomUUID().toString(), body, tick())
    }

    internal fun sendCode(email: String, purpose: String) {
        val value = "%06d".format(random.nextInt(1_000_000))
        codes["$purpose:$email"] = Code(value, now() + 10 * 60_000)
        lastCodes[email] = value
        println("[stand-in] Email to $email: your $purpose code is $value")
    }

    internal fun checkCode(email: String, purpose: String, given: String, consume: Boolean = true) {
        val code = codes["$purpose:$email"]
        if (code == null || code.value != given.trim()) fail(400, "The code is incorrect.")
        if (code.expiresAt < now()) fail(400, "The code has expired. Request a new one.")
        if (consume) codes.remove("$purpose:$email")
    }

    // --- Sign-in with Google: the app starts a request, the browser page approves it, the app polls ---

    private fun googleStart(c: Call): JSONObject {
        val challenge = c.text("challenge").ifEmpty { fail(400, "The sign-in challenge is missing.") }
        val request = GoogleRequest(UUID.randomUUID().toString(), challenge, "%04d-%04d".format(random.nextInt(10_000), random.nextInt(10_000)), now() + 10 * 60_000)
        googleRequests[request.id] = request
        return obj("request" to request.id, "code" to request.code, "expiresAt" to request.expiresAt)
    }

    /** The page the app opens in the browser; it approves the request for a stand-in Google account. */
    private fun googleBrowser(c: Call): Reply {
        val request = googleRequests[c.query["request"]]
        val text = when {
            request == null -> "This sign-in request is unknown."
            request.expiresAt < now() -> "This sign-in request has expired."
            else -> {
                val email = c.query["email"]?.trim()?.lowercase()?.ifEmpty { null } ?: "google.tester@example.com"
                val account = accounts.find { it.email == email }
                    ?: newAccount("Google Tester", "google_$nextUid", email, null)
                account.google = true
                request.account = account
                "Signed in as ${account.email} (code ${request.code}). Return to the app."
            }
        }
        return Reply(if (request == null) 404 else 200, "<!doctype html><title>Sign in</title><p>$text</p>", "text/html; charset=utf-8")
    }

    private fun googlePoll(c: Call): Any {
        val request = googleRequests[c.text("request")] ?: fail(404, "This sign-in request is unknown.")
        val digest = MessageDigest.getInstance("SHA-256").digest(c.text("verifier").toByteArray())
        if (Base64.getUrlEncoder().withoutPadding().encodeToString(digest) != request.challenge) {
            fail(400, "The sign-in verifier does not match.")
        }
        if (request.expiresAt < now()) {
            googleRequests.remove(request.id)
            return Reply(410, obj("error" to "The sign-in request has expired."))
        }
        val account = request.account ?: return Reply(202, obj("pending" to true))
        googleRequests.remove(request.id)
        return signIn(c, account)
    }

    // --- Content host: /downloads/content/latest.json, manifests/<sha256>.json, files/<sha256> ---

    private fun content(name: String): Reply {
        val bytes = when {
            name == "latest.json" -> latest
            name.startsWith("manifests/") -> manifests[name.removePrefix("manifests/").removeSuffix(".json")]
            name.startsWith("files/") -> blobs[name.removePrefix("files/")]
            else -> null
        } ?: fail(404, "Not found.")
        return Reply(200, bytes, if (name.startsWith("files/")) "application/octet-stream" else JSON_TYPE)
    }

    /** Publishes the offline library that ships with the app (src/main/assets/offline), when it is there. */
    private fun loadBundledLibrary() {
        val dir = File(assets, "offline")
        val raw = File(dir, "manifest.json").takeIf { it.isFile }?.readBytes() ?: return
        val entries = JSONObject(String(raw)).getJSONObject("entries")
        entries.keys().forEach { path ->
            val sha = entries.getJSONObject(path).getString("sha256")
            blobs[sha] = File(dir, "files/$sha").readBytes()
        }
        publish(raw)
    }

    private fun publish(raw: ByteArray) {
        val next = JSONObject(String(raw))
        val entries = next.getJSONObject("entries")
        val sha = sha256(raw)
        manifests[sha] = raw
        manifest = next
        val courses = JSONObject()
        val ids = next.getJSONArray("courses")
        for (i in 0 until ids.length()) courses.put(ids.getString(i), entries.getJSONObject("/vis/${ids.getString(i)}").getString("sha256"))
        val unique = entries.keys().asSequence().map { entries.getJSONObject(it) }.distinctBy { it.getString("sha256") }.sumOf { it.getLong("bytes") }
        latest = obj(
            "schema" to 1, "kind" to "ixtavia-public-lessons", "runtime" to 1, "revision" to next.getString("revision"),
            "manifestSha256" to sha, "manifestBytes" to raw.size, "courses" to courses, "uniqueBytes" to unique,
        ).toString().toByteArray()
    }

    /**
     * Publishes a newer version of the course library: the current one with [changes] (path to new content)
     * applied, a later generatedAt and a new revision. Courses are the ids that have a /vis/<id> page.
     * Returns the new manifest's sha256.
     */
    @Synchronized fun publishUpdate(changes: Map<String, ByteArray> = emptyMap()): String {
        val current = checkNotNull(manifest) { "No course library is published to update." }
        val entries = JSONObject(current.getJSONObject("entries").toString())
        changes.forEach { (path, bytes) ->
            val sha = sha256(bytes)
            blobs[sha] = bytes
            val old = entries.optJSONObject(path)
            val type = old?.getString("type") ?: typeOf(path)
            val page = old?.optBoolean("page") ?: (type == "text/html" && Regex("/(zh/)?vis/[a-z0-9_]+").matches(path))
            entries.put(path, obj("file" to "files/$sha", "sha256" to sha, "bytes" to bytes.size, "type" to type, "page" to page))
        }
        val paths = entries.keys().asSequence().toList()
        val courses = paths.mapNotNull { Regex("/vis/([a-z0-9_]+)").matchEntire(it)?.groupValues?.get(1) }.sorted()
        val generatedAt = maxOf(now(), Instant.parse(current.getString("generatedAt")).toEpochMilli() + 1000)
        val revision = MessageDigest.getInstance("SHA-1").digest("${current.getString("revision")}$generatedAt".toByteArray())
        val raw = obj(
            "schema" to 1, "native" to true, "revision" to revision.joinToString("") { "%02x".format(it) },
            "generatedAt" to Instant.ofEpochMilli(generatedAt).toString(), "courses" to courses, "entries" to entries,
            "bytes" to paths.sumOf { entries.getJSONObject(it).getLong("bytes") },
        ).toString().toByteArray()
        publish(raw)
        return sha256(raw)
    }

    private fun typeOf(path: String) = when (path.substringAfterLast('.', "").lowercase()) {
        "json" -> "application/json"
        "js" -> "text/javascript"
        "css" -> "text/css"
        "png" -> "image/png"
        "jpg", "jpeg" -> "image/jpeg"
        "svg" -> "image/svg+xml"
        "html", "" -> "text/html"
        else -> "application/octet-stream"
    }

    companion object {
        /** Starts the stand-in on 127.0.0.1; port 0 picks a free one (see [baseUrl]). */
        fun start(port: Int = 0, assets: File = File("src/main/assets")) = StandIn(port, assets)

        /** README's command: starts it on 127.0.0.1 (the port given as the first argument, or a free one). */
        @JvmStatic fun main(args: Array<String>) {
            val standIn = start(args.firstOrNull()?.toInt() ?: 0)
            println("IxtaVia stand-in (web API and content host) listening on ${standIn.baseUrl}")
            println("Point the app at it: -Dixtavia.apiBaseUrl=${standIn.baseUrl} -Dixtavia.contentBaseUrl=${standIn.baseUrl}")
            Thread.currentThread().join()
        }
    }
}

internal const val JSON_TYPE = "application/json; charset=utf-8"

class Fail(val status: Int, message: String) : RuntimeException(message)

fun fail(status: Int, message: String): Nothing = throw Fail(status, message)

internal fun checkNewPassword(password: String) {
    if (password.length !in 8..128) fail(400, "Use a password of 8 to 128 characters.")
}

class Reply(val status: Int, private val body: Any, val type: String = JSON_TYPE) {
    fun bytes(): ByteArray = body as? ByteArray ?: body.toString().toByteArray()
}

/** A JSON object of the pairs whose value is not null; lists and maps become JSON arrays and objects. */
fun obj(vararg pairs: Pair<String, Any?>): JSONObject = JSONObject().apply {
    for ((key, value) in pairs) when (value) {
        null -> Unit
        is Collection<*> -> put(key, JSONArray(value))
        is Map<*, *> -> put(key, JSONObject(value))
        else -> put(key, value)
    }
}

internal fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

/** One request: its route ("POST /api/forum/posts/{id}/comments", the id kept in [id]), query, body and session. */
class Call(standIn: StandIn, x: HttpExchange) {
    val method: String = x.requestMethod
    val path: String = x.requestURI.rawPath
    var id = ""
    val route = method + " " + path.split('/').joinToString("/") { part ->
        if (Regex("[0-9a-fA-F]{8}(-[0-9a-fA-F]{4}){3}-[0-9a-fA-F]{12}").matches(part)) "{id}".also { id = part } else part
    }
    val query: Map<String, String> = x.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
        URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
    }
    val contentType: String = x.requestHeaders.getFirst("Content-Type").orEmpty()
    val locale: String = x.requestHeaders.getFirst("x-axiom-locale").orEmpty()
    val userAgent: String = x.requestHeaders.getFirst("User-Agent").orEmpty()
    val body: ByteArray = x.requestBody.readBytes()
    val cookies: Map<String, String> = x.requestHeaders["Cookie"].orEmpty().flatMap { it.split(';') }
        .associate { it.substringBefore('=').trim() to it.substringAfter('=', "").trim() }
    val session: Session? by lazy { standIn.sessions[cookies["axiom_session"]]?.also { it.lastSeenAt = standIn.now() } }
    val setCookies = mutableListOf<String>()
    val json: JSONObject by lazy {
        if (body.isEmpty() || contentType.startsWith("multipart/")) JSONObject()
        else runCatching { JSONObject(String(body)) }.getOrElse { fail(400, "The request body is not JSON.") }
    }
    val me: Account get() = session?.account ?: fail(401, "Sign in to continue.")

    /** A trimmed text field of the body; absent and JSON null give "". */
    fun text(key: String): String = if (json.isNull(key)) "" else json.optString(key).trim()
}

class Session(val token: String, val account: Account, val createdAt: Long, var name: String?) {
    val id: String = UUID.randomUUID().toString()
    // Only the app's client names its device when it signs in; a session made elsewhere is an older, unmatched one.
    val device = name != null
    var lastSeenAt = createdAt
}

class Code(val value: String, val expiresAt: Long)

class GoogleRequest(val id: String, val challenge: String, val code: String, val expiresAt: Long) {
    var account: Account? = null
}

class Message(val id: String, val body: String, val createdAt: Long) {
    var read = false
}

class Account(val id: String, val uid: Long, var name: String, var handle: String, var email: String, var password: String?) {
    var google = false
    var locale: String? = null
    var birthDate: String? = null
    var gender: String? = null
    var region: String? = null
    var education: String? = null
    var banner: JSONObject? = null
    var emailVerified = true
    var emailSubscribed = true
    var verification: String? = null
    var friendSearchHidden = false
    var hideOtherLanguage = false
    val trustedDevices = mutableSetOf<String>()
    val friends = mutableSetOf<String>()
    val following = linkedSetOf<String>()
    var showFollowing = true
    var showFollowers = true
    var dmKey: JSONObject? = null
    val dmMuted = mutableSetOf<String>()
    val dmBlocked = mutableSetOf<String>()
    val messages = mutableListOf<Message>()
    val appeals = mutableListOf<String>()
    val learning = mutableMapOf<String, JSONObject>()
    val activity = mutableListOf<JSONObject>()
    val questions = mutableListOf<JSONObject>()
    var quotaResetAt = 0L
    val bankedResets = mutableMapOf<String, Long>()
    val preferences: JSONObject = obj("collectActivity" to false, "personalizedFeed" to false, "foldEarlier" to true, "curriculum" to "auto", "updatedAt" to 0)
    var avatarUrl: String? = null

    fun user() = obj(
        "id" to id, "uid" to uid, "name" to name, "handle" to handle, "email" to email, "avatarUrl" to avatarUrl,
        "hasPassword" to (password != null), "hasGoogle" to google, "friendSearchHidden" to friendSearchHidden,
        "hideOtherLanguage" to hideOtherLanguage, "locale" to locale, "verified" to (verification != null),
        "verification" to verification,
    )
}
