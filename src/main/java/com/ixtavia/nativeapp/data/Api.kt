/*
 * Wraps one OkHttp client for the forum's JSON API. Every request gets locale, user-agent and
 * accept headers and goes through execute, which returns the body text for 2xx statuses and
 * otherwise throws ApiException. On a 401 from the still-current account, execute clears the
 * session. Cookies come from a CookieStore built on a SecureVault, and accountId holds which
 * account is current. Account-scoped calls compare accountId with the caller's account before and
 * after the network call. A sign-out or account switch during the request then surfaces as
 * IllegalStateException instead of returning data for another account.
 */
package com.ixtavia.nativeapp.data

import android.content.Context
import android.webkit.CookieManager
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.CookieJar
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/** HTTP client for the forum's JSON API. */
class Api(context: Context) {
    val vault = SecureVault(context)
    /**
     * Serves as the client's cookie jar. managementRequest also reads it directly for the session
     * token and an explicit Cookie header.
     */
    val cookies = CookieStore(context, vault)
    /**
     * With redirects disabled, a 3xx response is not in 200..299, so execute throws ApiException
     * carrying that status instead of following it.
     */
    private val client = OkHttpClient.Builder()
        .cookieJar(cookies)
        .followRedirects(false)
        .followSslRedirects(false)
        .connectTimeout(15, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS)
        .build()
    // A setting points runs and tests at another server, such as the local stand-in.
    val baseUrl = System.getProperty("ixtavia.apiBaseUrl") ?: "https://app.example"
    /**
     * Read when each request is built. The feed-style methods copy it before switching threads, so
     * the header and the "zh" parsing flag always agree even if it changes mid-call.
     */
    var locale = "en"

    /** Account the current session belongs to; cleared on sign-out or a 401. */
    @Volatile var accountId: String? = null
    /**
     * Called by execute with the account id whose session was just expired, after accountId, DM
     * state and cookies are cleared. It runs on the thread that made the request, usually an IO
     * thread.
     */
    var onUnauthorized: ((String) -> Unit)? = null

    /**
     * unread falls back to 0 when the field is missing. tracking is true only when
     * features.tracking is present and true.
     */
    data class SessionSnapshot(val user: SessionUser?, val unread: Int, val tracking: Boolean)

    /**
     * Delegates to session unchanged.
     */
    suspend fun combinedUnread(): SessionSnapshot = session()

    /**
     * Only paths under /api/dm/ are allowed. The body is copied through a string round trip, so
     * adding accountId does not modify the caller's object. The second check rejects a reply that
     * arrives after the account changed.
     */
    suspend fun dmPost(path: String, body: JSONObject, account: String): JSONObject =
        withContext(Dispatchers.IO) {
            check(accountId == account) { "The signed-in account changed." }
            check(path.startsWith("/api/dm/"))
            /**
             * put replaces any accountId the caller already placed in the body.
             */
            val signed = JSONObject(body.toString()).put("accountId", account)
            post(path, signed).also {
                check(accountId == account) { "The signed-in account changed." }
            }
        }

    /**
     * Same account and path checks as dmPost, applied to a GET. The raw body is parsed into a
     * JSONObject.
     */
    suspend fun dmGet(path: String, account: String): JSONObject =
        withContext(Dispatchers.IO) {
            check(accountId == account) { "The signed-in account changed." }
            check(path.startsWith("/api/dm/"))
            JSONObject(get(path)).also {
                check(accountId == account) { "The signed-in account changed." }
            }
        }

    internal companion object {
        val JSON = "application/json; charset=utf-8".toMediaType()
        val JPEG = "image/jpeg".toMediaType()
        /**
         * Sent on every request this class builds, including management and verification calls.
         */
        val USER_AGENT = "IxtaViaAndroid/0.7.0 (Android)"

        /** Paths that accountRequest may call. */
        val ALLOWED_ACCOUNT_PATHS = setOf(
            "/api/profile",
            "/api/media",
            "/api/friends",
            "/api/friends/search",
            "/api/follows",
            "/api/devices",
            "/api/appeal",
            "/api/account/privacy",
            "/api/account/email-subscription",
            "/api/account/locale",
            "/api/account/delete",
            "/api/account/notifications",
            "/api/account/personalization",
            "/api/account/activity",
            "/api/auth/password",
            "/api/auth/email",
            "/api/auth/verify",
            "/api/tracking/state",
            "/api/tracking/banked-resets",
            "/api/tracking/progress/export",
            "/api/tracking/progress/import",
            "/api/tracking/progress/clear",
            "/api/stem-profile-survey",
        )
    }

    suspend fun session(): SessionSnapshot = withContext(Dispatchers.IO) {
        val body = get("/api/auth/session")
        val root = JSONObject(body)
        SessionSnapshot(
            user = ForumJson.user(body),
            unread = root.optInt("unread"),
            tracking = root.optJSONObject("features")?.optBoolean("tracking") == true,
        )
    }
    /** Account-scoped request to an allowlisted path; the account is checked before and after the call. */
    suspend fun accountRequest(
        account: String, path: String, method: String = "GET", body: JSONObject = JSONObject(),
    ): JSONObject = withContext(Dispatchers.IO) {
        check(accountId == account) { "The signed-in account changed." }
        // The allowlist is matched without the query string, so "/api/friends/search?q=ann" passes
        // as "/api/friends/search". The full path, query included, is still sent.
        val pathname = path.substringBefore('?')
        require(pathname in ALLOWED_ACCOUNT_PATHS)
        // Bad paths or methods throw IllegalArgumentException through require. An account mismatch
        // throws IllegalStateException through check.
        require(method in setOf("GET", "POST", "PATCH", "DELETE"))
        // DELETE sends no body, so accountId travels in the query. "/api/devices?id=7" for account
        // "a@b" becomes "/api/devices?id=7&accountId=a%40b", and a path without "?" gets
        // "?accountId=…".
        val targetedDelete = method == "DELETE"
        val target = if (targetedDelete) {
            "$path${if (path.contains('?')) "&" else "?"}accountId=${URLEncoder.encode(account, "UTF-8")}"
        } else path
        val requestBuilder = Request.Builder().url("$baseUrl$target")
            .header("x-axiom-locale", locale)
            .header("User-Agent", USER_AGENT)
            .header("Accept", "application/json")
            .header("Origin", baseUrl)
        // Only tracking endpoints carry the account in a header as well.
        if (pathname.startsWith("/api/tracking/")) {
            requestBuilder.header("X-Ixtavia-Account", account)
        }
        // GET and DELETE go out with no body. POST and PATCH send a copy of body with accountId
        // set to account.
        val request = requestBuilder.method(
            method,
            if (method == "GET" || targetedDelete) {
                null
            } else {
                JSONObject(body.toString()).put("accountId", account).toString().toRequestBody(JSON)
            },
        ).build()
        // A 401 from the password or email endpoints is thrown as ApiException without signing the
        // session out. All other allowlisted paths expire the session on 401.
        JSONObject(
            execute(request, expireOnUnauthorized = pathname !in setOf("/api/auth/password", "/api/auth/email"))
        ).also { check(accountId == account) { "The signed-in account changed." } }
    }
    /** Sends the verification form with up to three JPEG images for the signed-in account. */
    suspend fun submitVerification(
        account: String,
        realName: String,
        category: String,
        title: String,
        achievements: String,
        links: String,
        images: List<Pair<String, ByteArray>>,
    ): JSONObject = withContext(Dispatchers.IO) {
        check(accountId == account) { "The signed-in account changed." }
        // Text fields other than category are trimmed, and consent is always sent as "yes". Images
        // past the third are dropped. Each remaining image goes out under the same "images" field
        // with its own filename and an image/jpeg type.
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("name", realName.trim())
            .addFormDataPart("category", category)
            .addFormDataPart("title", title.trim())
            .addFormDataPart("achievements", achievements.trim())
            .addFormDataPart("links", links.trim())
            .addFormDataPart("consent", "yes")
            .also { builder ->
                images.take(3).forEach { (name, bytes) ->
                    builder.addFormDataPart("images", name, bytes.toRequestBody(JPEG))
                }
            }.build()
        val request = Request.Builder().url("$baseUrl/api/verify")
            .header("x-axiom-locale", locale).header("User-Agent", USER_AGENT)
            .header("Accept", "application/json").header("Origin", baseUrl).post(body).build()
        // Uses the default expiry, so a 401 here signs the account out.
        JSONObject(execute(request)).also {
            check(accountId == account) { "The signed-in account changed." }
        }
    }

    suspend fun registerCode(name: String, handle: String, email: String): JSONObject =
        withContext(Dispatchers.IO) {
            post(
                "/api/auth/register-code",
                JSONObject().put("name", name.trim()).put("handle", handle.trim().removePrefix("@"))
                    .put("email", email.trim()),
            )
        }

    suspend fun verifyRegistrationCode(email: String, code: String): JSONObject =
        withContext(Dispatchers.IO) {
            post("/api/auth/verify-code", JSONObject().put("email", email.trim()).put("code", code.trim()))
        }

    /**
     * A response that ForumJson.user cannot turn into a user is reported as ApiException 500.
     */
    suspend fun register(payload: JSONObject): SessionUser = withContext(Dispatchers.IO) {
        ForumJson.user(post("/api/auth/register", payload).toString())
            ?: throw ApiException(500, "The account service returned no user.")
    }

    /**
     * Any failure of the server logout call is swallowed, so local sign-out always proceeds.
     * Cookies, then DM secrets, then accountId are cleared, and finally all WebView cookies.
     * removeAllCookies runs without a completion callback.
     */
    suspend fun logout() = withContext(Dispatchers.IO) {
        runCatching { post("/api/auth/logout", JSONObject()) }
        cookies.clearSession()
        vault.forgetDm()
        accountId = null
        CookieManager.getInstance().removeAllCookies(null)
    }

    suspend fun feed(
        before: Long?, author: String?, discoverSeed: String? = null, tag: String? = null,
    ): FeedPage {
        // Captured on the caller's thread before the switch to IO. Both the request header and the
        // "zh" flag use this single value.
        val requestLocale = locale
        return withContext(Dispatchers.IO) {
            ForumJson.feed(
                get(ForumFeedPolicy.feedPath(before, author, discoverSeed, tag), requestLocale),
                requestLocale == "zh",
            )
        }
    }

    suspend fun trending(limit: Int = 5): List<TrendingPost> {
        val requestLocale = locale
        return withContext(Dispatchers.IO) {
            // limit is clamped to 1..10, so 0 becomes 1 and 25 becomes 10.
            ForumJson.trending(get("/api/forum/trending?limit=${limit.coerceIn(1, 10)}", requestLocale))
        }
    }

    suspend fun searchPosts(query: String): FeedPage {
        val requestLocale = locale
        return withContext(Dispatchers.IO) {
            ForumJson.feed(get(ForumFeedPolicy.searchPath(query), requestLocale), requestLocale == "zh")
        }
    }

    /** The handle is sent URL-encoded as a query parameter. */
    suspend fun publicProfilePublications(handle: String): List<ForumPost> {
        val requestLocale = locale
        // "@ana lee" is trimmed and stripped to "ana lee", then encoded as "ana+lee".
        val encoded = URLEncoder.encode(handle.trim().removePrefix("@"), "UTF-8")
        return withContext(Dispatchers.IO) {
            ForumJson.publications(
                get("/api/profile/publications?handle=$encoded", requestLocale),
                requestLocale == "zh",
            )
        }
    }

    /** Loads a page of a profile's following or followers list. */
    suspend fun profileFollows(
        profileUserId: String,
        kind: String? = null,
        offset: Int = 0,
    ): ProfileFollowsPage {
        // profile is always encoded. kind is added only when it is exactly "following" or
        // "followers", and offset only when positive. profileFollows("u1", "x", 0) yields
        // "/api/follows?profile=u1".
        val path = buildString {
            append("/api/follows?profile=").append(URLEncoder.encode(profileUserId, "UTF-8"))
            if (kind in setOf("following", "followers")) append("&kind=").append(kind)
            if (offset > 0) append("&offset=").append(offset)
        }
        return withContext(Dispatchers.IO) {
            ProfileFollowsPage.from(JSONObject(get(path)))
        }
    }

    /**
     * Goes through accountRequest, so the path allowlist and account checks apply.
     */
    suspend fun viewerFollows(account: String): ViewerFollows =
        ViewerFollows.from(accountRequest(account, "/api/follows"))

    /**
     * Only the following set from the server's updated state is returned.
     */
    suspend fun setFollowing(account: String, targetUserId: String, active: Boolean): Set<String> =
        ViewerFollows.from(
            accountRequest(
                account,
                "/api/follows",
                "POST",
                JSONObject().put("userId", targetUserId).put("active", active),
            )
        ).following

    suspend fun setFollowPrivacy(account: String, showFollowing: Boolean, showFollowers: Boolean) {
        accountRequest(
            account,
            "/api/follows",
            "PATCH",
            JSONObject().put("showFollowing", showFollowing).put("showFollowers", showFollowers),
        )
    }

    /**
     * A GET, so accountId is passed in the query instead of a body.
     */
    suspend fun management(accountId: String): JSONObject =
        managementRequest(
            accountId,
            "/api/forum/management?accountId=${URLEncoder.encode(accountId, "UTF-8")}",
            "GET",
        )

    suspend fun setPublicationVisibility(
        postId: String,
        visibility: String,
        accountId: String,
    ): JSONObject {
        // Any other visibility value is rejected before any network or account check.
        require(visibility in setOf("public", "friends", "private"))
        // Accept only a canonical UUID as the post id.
        require(
            Regex("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}")
                .matches(postId)
        )
        return managementRequest(
            accountId,
            "/api/forum/posts/$postId/visibility",
            "POST",
            JSONObject().put("visibility", visibility),
        )
    }

    suspend fun deletePublication(postId: String, accountId: String): JSONObject {
        // Same UUID rule as setPublicationVisibility. The id is spliced into the path, and
        // accountId goes in the query because DELETE has no body.
        require(
            Regex("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}")
                .matches(postId)
        )
        return managementRequest(
            accountId,
            "/api/forum/posts/$postId?accountId=${URLEncoder.encode(accountId, "UTF-8")}",
            "DELETE",
        )
    }

    /**
     * Pins the request to both the account and the session token seen at the start. The cookies
     * are fixed into one header before the final check, and the token is compared again after the
     * reply. A change at any point throws instead of acting on, or returning data for, another
     * session.
     */
    private suspend fun managementRequest(
        account: String,
        path: String,
        method: String,
        body: JSONObject = JSONObject(),
    ): JSONObject = withContext(Dispatchers.IO) {
        check(accountId == account) { "The signed-in account changed." }
        // Baseline for the session-token checks that follow.
        val tokenAtStart = cookies.sessionToken()
        val requestBuilder = Request.Builder().url("$baseUrl$path")
            .header("x-axiom-locale", locale)
            .header("User-Agent", USER_AGENT)
            .header("Accept", "application/json")
            .header("Origin", baseUrl)
        val request = requestBuilder.method(
            method,
            if (method == "POST") {
                // Only POST carries a body. GET and DELETE here rely on accountId already being in
                // the query.
                JSONObject(body.toString()).put("accountId", account).toString().toRequestBody(JSON)
            } else null,
        ).build()
        // Captures the cookies as they are right now. A later cookie change cannot alter what is
        // sent.
        val proofCookie = cookies.loadForRequest(request.url)
            .joinToString("; ") { "${it.name}=${it.value}" }

        // Runs after the header is built, so the header sent belongs to the account and token just
        // verified.
        check(accountId == account && cookies.sessionToken() == tokenAtStart) { "The signed-in account changed." }
        // Only the explicit Cookie header built above is sent.
        val proofClient = client.newBuilder().cookieJar(CookieJar.NO_COOKIES).build()
        // A 401 here never signs the session out. It is thrown as ApiException and leaves
        // accountId and cookies untouched.
        val result = JSONObject(
            execute(
                request.newBuilder().header("Cookie", proofCookie).build(),
                expireOnUnauthorized = false,
                transport = proofClient,
            )
        )
        // Drops the result if the session token or account changed while the request was in
        // flight.
        check(accountId == account && cookies.sessionToken() == tokenAtStart) {
            "The signed-in account changed."
        }
        result
    }

    suspend fun post(id: String): ForumPost = withContext(Dispatchers.IO) {
        // A response that ForumJson.post cannot parse is reported as ApiException 404. The id is
        // placed into the path as given.
        ForumJson.post(get("/api/forum/posts/$id"), locale == "zh") ?: throw ApiException(404, "This post could not be found.")
    }

    suspend fun comments(id: String): List<ForumComment> = withContext(Dispatchers.IO) {
        ForumJson.comments(get("/api/forum/posts/$id/comments"), locale == "zh")
    }

    suspend fun learning(): List<LearningRecord> = withContext(Dispatchers.IO) {
        ForumJson.learning(get("/api/account/learning"))
    }

    /**
     * The query is URL-encoded, so "c++" is sent as "c%2B%2B".
     */
    suspend fun tagSuggestions(query: String): List<TagSuggestion> = withContext(Dispatchers.IO) {
        PersonalizationJson.tags(JSONObject(get("/api/forum/tags?q=${URLEncoder.encode(query, "UTF-8")}")))
    }

    suspend fun courses(): List<Course> = withContext(Dispatchers.IO) {
        // Fetches the same catalog URL as catalog() but parses it into a flat course list.
        ForumJson.courses(get("/api/models?view=catalog&locale=$locale"), locale == "zh")
    }

    suspend fun catalog(): CourseCatalog = withContext(Dispatchers.IO) {
        ForumJson.catalog(get("/api/models?view=catalog&locale=$locale"), locale == "zh")
    }

    /** Records a view of the post; failures are ignored. */
    suspend fun markViewed(id: String) = withContext(Dispatchers.IO) {
        // The Result from runCatching is discarded, and the trailing Unit makes the function
        // return Unit.
        runCatching { post("/api/forum/posts/$id/view", JSONObject()) }
        Unit
    }

    /**
     * Returns the raw body text, "{}" when blank. Unlike post and put, it sends no Origin header.
     */
    internal fun get(path: String, requestLocale: String = locale) = execute(
        Request.Builder().url("$baseUrl$path")
            .header("x-axiom-locale", requestLocale).header("User-Agent", USER_AGENT)
            .header("Accept", "application/json").get().build(),
    )

    /**
     * The reply is parsed into a JSONObject, so a non-object body throws JSONException.
     */
    internal fun post(path: String, body: JSONObject) = JSONObject(
        execute(
            Request.Builder().url("$baseUrl$path").header("x-axiom-locale", locale)
                .header("User-Agent", USER_AGENT).header("Accept", "application/json")
                .header("Content-Type", "application/json").header("Origin", baseUrl)
                .post(body.toString().toRequestBody(JSON)).build(),
        ),
    )

    /**
     * Same headers as post, sent with PUT.
     */
    internal fun put(path: String, body: JSONObject) = JSONObject(
        execute(
            Request.Builder().url("$baseUrl$path").header("x-axiom-locale", locale)
                .header("User-Agent", USER_AGENT).header("Accept", "application/json")
                .header("Content-Type", "application/json").header("Origin", baseUrl)
                .put(body.toString().toRequestBody(JSON)).build(),
        ),
    )

    /** A 401 signs out only if the account that made the request is still the current one. */
    private fun execute(
        request: Request,
        expireOnUnauthorized: Boolean = true,
        transport: OkHttpClient = client,
    ): String {
        // The account is captured before sending, so a 401 only expires the account that was
        // current when the request went out.
        val requestAccount = accountId
        val (status, body) = executeStatus(request, transport)
        // A blank 2xx body becomes "{}", so callers that parse JSONObject get an empty object.
        if (status in 200..299) return body.ifBlank { "{}" }
        if (status == 401 && expireOnUnauthorized && requestAccount != null && accountId == requestAccount) {
            accountId = null
            // Forget DM before cookies so a cookie-clear failure cannot leave message keys usable.
            runCatching { vault.forgetDm(); cookies.clearSession() }
            // Invoked only in this 401 branch, and the ApiException is still thrown afterwards.
            onUnauthorized?.invoke(requestAccount)
        }
        // Uses the body's "error" string when present. A blank or non-JSON body gives "HTTP 503"
        // for a 503.
        val message = runCatching { JSONObject(body).optString("error") }.getOrDefault("").ifBlank { "HTTP $status" }
        throw ApiException(status, message)
    }

    /** Returns the response status code and body text. */
    internal fun executeStatus(
        request: Request,
        transport: OkHttpClient = client,
    ): Pair<Int, String> = transport.newCall(request).execute().use {
        // Connection failures propagate as IOException. A missing body is read as "".
        it.code to it.body?.string().orEmpty()
    }

    /** Splits text into paragraph blocks, one text span per line. */
    internal fun paragraphBlocks(text: String): JSONArray = JSONArray().apply {
        // Paragraphs are split on blank lines, including lines holding only whitespace, then
        // trimmed, and empty ones are dropped. "a\nb\n\n  \nc" yields two paragraphs, "a\nb" and
        // "c".
        text.split(Regex("\\n\\s*\\n")).map(String::trim).filter(String::isNotEmpty).forEach { paragraph ->
            put(JSONObject().put("kind", "paragraph").put("spans", JSONArray().apply {
                // Lines inside a paragraph are not trimmed. "a\nb" becomes spans "a", "\n", "b",
                // and a one-line paragraph becomes one span.
                paragraph.split('\n').forEachIndexed { index, line ->
                    if (index > 0) put(JSONObject().put("kind", "text").put("text", "\n"))
                    put(JSONObject().put("kind", "text").put("text", line))
                }
            }))
        }
    }
}
