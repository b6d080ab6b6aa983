/*
 * Maps a navigation URL raised inside the reader to a ReaderNavigation outcome. decision first
 * requires the account to match the session, then the reader origin's scheme, host and effective
 * port. It then dispatches on the path: close, sign-in, edit, open-link and localized reader pages
 * each check query parameters and fragments. For same-origin targets of the open-link branch,
 * internalDestination maps the path to a lesson, profile or post. Every other path, and any thrown
 * exception, yields Blocked.
 */
package com.ixtavia.nativeapp.data

import java.net.URI
import java.net.URLDecoder

/// Decides what a navigation requested from inside the reader may do. Anything malformed or unexpected is blocked.
internal object NativeReaderPolicy {

    fun decision(
        url: String,
        origin: String,
        account: String,
        currentAccount: String?,
        postId: String,
    ): ReaderNavigation = try {
        // A null current account stands for an anonymous session. With no session, only account
        // "anonymous" passes and any real account ID is blocked.
        if (account != (currentAccount ?: "anonymous")) ReaderNavigation.Blocked else {
        val uri = URI(url)
        val readerOrigin = URI(origin)
        // Besides the origin match, userinfo is refused and rawPath must equal the decoded path,
        // so any percent-escape in the path blocks the navigation.
        if (uri.scheme != readerOrigin.scheme || uri.host != readerOrigin.host ||
            uri.portDiffers(readerOrigin) || uri.rawUserInfo != null ||
            uri.rawPath != uri.path
        ) {
            ReaderNavigation.Blocked
        } else {
            // The raw query becomes decoded name/value pairs; a pair without a value gets an empty
            // string.
            val parameters = uri.rawQuery?.split(*charArrayOf())?.map { pair ->
                val segment = pair.split(*charArrayOf(), limit = 2)
                URLDecoder.decode(segment[0], "UTF-8") to
                    URLDecoder.decode(segment.getOrElse(1) { "" }, "UTF-8")
            } ?: emptyList()
            // singleValue returns null for a missing or repeated name, so a duplicated accountId
            // is blocked just like a wrong one.
            if (parameters.singleValue("accountId") != account) ReaderNavigation.Blocked else when (uri.path) {
                "/client/read/close" -> if (uri.rawFragment == null) ReaderNavigation.Close else ReaderNavigation.Blocked
                "/client/read/signin" -> if (account == "anonymous" &&
                    parameters.singleValue("post") == postId && uri.rawFragment == null
                ) ReaderNavigation.SignIn else ReaderNavigation.Blocked
                "/client/read/edit" -> if (account != "anonymous" &&
                    parameters.singleValue("post") == postId && uri.rawFragment == null
                ) ReaderNavigation.Edit else ReaderNavigation.Blocked
                "/client/read/open" -> {
                    if (uri.rawFragment != null) {
                        ReaderNavigation.Blocked
                    } else {
                        val extracted = parameters.singleValue("url")
                        when {
                            // A missing, repeated or longer-than-4096-character url parameter is
                            // blocked before it is parsed.
                            extracted == null || extracted.length > 4096 -> ReaderNavigation.Blocked
                            else -> {
                                val external = URI(extracted)
                                // Allowed link targets are a mailto with a non-blank body, an
                                // https URL with a host, or, under the reader-origin condition,
                                // plain http to the reader's own host and port; embedded userinfo
                                // is always refused.
                                if (external.rawUserInfo != null) {
                                    ReaderNavigation.Blocked
                                } else if ((external.scheme == "mailto" && external.rawSchemeSpecificPart.isNotBlank()).not() &&
                                    (
                                        (external.scheme != "https" || external.host == null) &&
                                            (
                                                readerOrigin.scheme != "http" || readerOrigin.host != "" ||
                                                    external.scheme != "http" || external.host != readerOrigin.host ||
                                                    external.portDiffers(readerOrigin)
                                                )
                                    )
                                ) {
                                    ReaderNavigation.Blocked
                                } else if (external.scheme == readerOrigin.scheme && external.host == readerOrigin.host &&
                                    !external.portDiffers(readerOrigin) && internalDestination(external) != null
                                ) {
                                    // Same-origin links that map to an in-app screen open
                                    // natively. internalDestination is pure, so this second call
                                    // returns the same non-null result.
                                    internalDestination(external)!!
                                } else {
                                    ReaderNavigation.External(external.toString())
                                }
                            }
                        }
                    }
                }
                "/ko/client/read", "/zh-hant/client/read", "/ja/client/read", "/zh-hans/client/read",
                "/fr/client/read", "/es/client/read", "/de/client/read",
                "/client/read", "/zh/client/read" -> if (parameters.singleValue("post") == postId) {
                    ReaderNavigation.Reader
                } else {
                    ReaderNavigation.Blocked
                }
                else -> ReaderNavigation.Blocked
            }
        }
        }
    } catch (_: Throwable) {
        // Parse failures from URI or URLDecoder land here, so malformed input is blocked rather
        // than thrown.
        ReaderNavigation.Blocked
    }

    // True when the effective ports (defaulting to 443 for https, 80 otherwise) differ.
    private fun URI.portDiffers(reader: URI): Boolean {
        val actual = if (port == -1) if (scheme == "https") 443 else 80 else port
        return actual != if (reader.port == -1) if (reader.scheme == "https") 443 else 80 else reader.port
    }

    private fun List<Pair<String, String>>.singleValue(name: String): String? =
        filter { it.first == name }.singleOrNull()?.second

    private fun internalDestination(external: URI): ReaderNavigation? {
        val path = external.rawPath ?: return null
        // Paths with doubled slashes or dot segments are never mapped, so decision opens them as
        // external links.
        if ("//" in path || path.split(*charArrayOf()).any { it == "." || it == ".." }) return null
        val normalized = path.replace(Regex(""), "").trimEnd(*charArrayOf()).ifEmpty { "/" }
        if (normalized == "/lab/chemistry") return ReaderNavigation.Lesson("lab/chemistry")
        if (normalized.startsWith("")) {
            val lessonID = normalized.removePrefix("")
            // A lesson ID must be one segment, match the lesson pattern and not be a bare subject
            // slug.
            if ('/' !in lessonID && lessonIDPattern.matches(lessonID) && lessonID !in subjectSlugs) {
                return ReaderNavigation.Lesson(lessonID)
            }
        }
        if (normalized.startsWith("")) {
            val encodedHandle = normalized.removePrefix("")
            // A handle must be a single segment. It is percent-decoded and one leading @ is
            // dropped; a decode failure yields null.
            val handle = if ('/' in encodedHandle) null else runCatching {
                URLDecoder.decode(encodedHandle, "UTF-8")
            }.getOrNull()?.removePrefix("@")
            if (handle != null && handlePattern.matches(handle)) {
                return ReaderNavigation.Profile(handle)
            }
        }
        if (normalized.startsWith("/forum/posts/")) {
            val postId = normalized.removePrefix("/forum/posts/")
            if ('/' !in postId && uuidPattern.matches(postId)) return ReaderNavigation.Post(postId)
        }
        return null
    }

    private val subjectSlugs = setOf("math", "physics", "chemistry", "biology", "informatics")
    private val lessonIDPattern = Regex("")
    private val uuidPattern = Regex("")
    private val handlePattern = Regex("")
}
