/*
 * Maps a writer navigation to a WriterNavigation, using the same account, origin, fragment and
 * single-accountId checks as NativeTrackingPolicy. It then picks the result from the
 * locale-stripped path, and any exception gives Blocked.
 */
package com.ixtavia.nativeapp.data

import java.net.URI

/// Decides what a navigation inside the writer may do. Anything malformed or unexpected is blocked.
internal object NativeWriterPolicy {
    /**
     * The canonical 8-4-4-4-12 hex form in either case, which a published path's single post
     * parameter must match.
     */
    private val uuid = Regex("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}")

    fun decision(url: String, originUrl: String, account: String, userId: String?): WriterNavigation = try {
        val uri = URI(url)
        val parameters = NativeTrackingPolicy.parameters(uri)
        if (account != userId || !NativeTrackingPolicy.sameOrigin(uri, URI(originUrl)) || uri.rawFragment != null ||
            parameters.filter { it.first == "accountId" }.map { it.second } != listOf(account)
        ) {
            WriterNavigation.Blocked
        } else when (uri.path.replace(NativeTrackingPolicy.localePrefix, "")) {
            "/client/write" -> WriterNavigation.Editor
            "/client/write/close" -> WriterNavigation.Cancelled
            "/client/write/published" -> parameters.singleOrNull { it.first == "post" }?.second
                ?.takeIf(uuid::matches)?.let { WriterNavigation.Published(it) } ?: WriterNavigation.Blocked
            else -> WriterNavigation.Blocked
        }
    } catch (_: Throwable) {
        WriterNavigation.Blocked
    }
}
