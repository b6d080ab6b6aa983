/*
 * Classifies a URL against an origin and account as one TrackingNavigation, and extracts the
 * subpath of website tracking links. Both entry points strip a locale prefix from the path and
 * rely on sameOrigin. decision checks the account, origin, fragment and accountId before choosing
 * by path, and turns any exception into Blocked.
 */
package com.ixtavia.nativeapp.data

import java.net.URI
import java.net.URLDecoder

/// Decides what a navigation inside the tracking page may do, and which website links are tracking pages.
/// Anything malformed or unexpected is blocked.
internal object NativeTrackingPolicy {
    /**
     * The lookahead keeps the slash, so "/de/client/tracking" becomes "/client/tracking", while a
     * bare "/de" is left unchanged.
     */
    internal val localePrefix = Regex("^/(?:zh-hant|zh-hans|zh|de|es|fr|ja|ko)(?=/)")
    /**
     * Segments of letters, digits, underscores or hyphens joined by single slashes, so empty
     * segments, a trailing slash, dots and percent signs all fail.
     */
    private val subPath = Regex("[A-Za-z0-9_-]+(?:/[A-Za-z0-9_-]+)*")
    private val lessonId = Regex("[a-z0-9_]+|lab/chemistry")

    fun decision(url: String, origin: String, account: String, currentAccount: String?): TrackingNavigation = try {
        val uri = URI(url)
        val parameters = parameters(uri)
        val path = uri.path.replace(localePrefix, "")
        // A null currentAccount never equals account. accountId must appear exactly once with that
        // exact value, so a missing or repeated accountId is blocked.
        if (account != currentAccount || !sameOrigin(uri, URI(origin)) || uri.rawFragment != null ||
            parameters.filter { it.first == "accountId" }.map { it.second } != listOf(account)
        ) {
            TrackingNavigation.Blocked
        } else when {
            path == "/client/tracking/close" -> TrackingNavigation.Close
            path == "/client/tracking/export" -> TrackingNavigation.Export
            // Needs exactly one id parameter: "lab/chemistry" passes, while "Intro" fails because
            // of the uppercase letter.
            path == "/client/tracking/lesson" -> parameters.singleOrNull { it.first == "id" }?.second
                ?.takeIf(lessonId::matches)?.let { TrackingNavigation.Lesson(it) } ?: TrackingNavigation.Blocked
            // A url that URI cannot parse throws, and the catch turns that into Blocked.
            path == "/client/tracking/open" -> parameters.singleOrNull { it.first == "url" }?.second?.let(::URI)
                ?.takeIf { it.scheme == "https" && it.host != null && it.rawUserInfo == null }
                ?.let { TrackingNavigation.External(it.toString()) } ?: TrackingNavigation.Blocked
            path == "/client/tracking" || path.startsWith("/client/tracking/") &&
                subPath.matches(path.removePrefix("/client/tracking/")) -> TrackingNavigation.Page
            else -> TrackingNavigation.Blocked
        }
    } catch (_: Throwable) {
        TrackingNavigation.Blocked
    }

    /** The part after /tracking/ ("" for the page itself) when url is the website's tracking page, else null. */
    fun websitePath(url: String, origin: String): String? = runCatching {
        val uri = URI(url)
        val path = uri.path.replace(localePrefix, "")
        if (!sameOrigin(uri, URI(origin))) null
        else if (path == "/tracking" || path == "/tracking/") ""
        else path.removePrefix("/tracking/").takeIf { path.startsWith("/tracking/") && subPath.matches(it) }
    }.getOrNull()

    // Same scheme, host and effective port, no user info and no percent-encoded path.
    internal fun sameOrigin(uri: URI, origin: URI): Boolean =
        uri.scheme == origin.scheme && uri.host == origin.host && uri.rawUserInfo == null &&
            uri.rawPath == uri.path && effectivePort(uri) == effectivePort(origin)

    private fun effectivePort(uri: URI) = if (uri.port != -1) uri.port else if (uri.scheme == "https") 443 else 80

    /**
     * A pair without '=' gets an empty value, and a missing query gives an empty list.
     */
    internal fun parameters(uri: URI): List<Pair<String, String>> = uri.rawQuery?.split('&')?.map { pair ->
        URLDecoder.decode(pair.substringBefore('='), "UTF-8") to URLDecoder.decode(pair.substringAfter('=', ""), "UTF-8")
    }.orEmpty()
}
