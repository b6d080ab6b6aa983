/*
 * Builds forum API request paths and tidies search text: queries are trimmed and must hold 2 to
 * 120 code points before joining recent searches or a search URL.
 */
package com.ixtavia.nativeapp.data

import java.net.URLEncoder

object ForumFeedPolicy {
    fun validSearch(value: String): String? = value.trim().takeIf { it.codePointCount(0, it.length) in 2..120 }

    fun recentSearches(previous: List<String>, query: String): List<String> {
        val normalized = validSearch(query) ?: return previous
        // Case-insensitive dedupe keeps the newest spelling first, e.g. previous ["Cats","dogs"]
        // with query " cats " gives ["cats","dogs"]; at most ten remain.
        return (listOf(normalized) + previous.filterNot { it.equals(normalized, ignoreCase = true) })
            .filter { validSearch(it) != null }.take(10)
    }

    fun feedPath(before: Long?, author: String?, discoverSeed: String?, tag: String?): String {
        val params = mutableListOf("limit=20")
        before?.let { params += "before=$it" }
        author?.let { params += "author=${encode(it)}" }
        // An author filter takes precedence, so the discover seed is dropped when author is set.
        if (author == null && discoverSeed != null) params += "feed=discover&seed=${encode(discoverSeed)}"
        tag?.let(PersonalizationJson::normalizeTag)?.let { params += "tag=${encode(it)}" }
        return "/api/forum/posts?${params.joinToString("&")}"
    }

    fun searchPath(query: String): String {
        // Throws when the query fails validSearch, so callers must check first.
        val normalized = requireNotNull(validSearch(query))
        return "/api/forum/search?q=${encode(normalized)}&limit=24"
    }

    fun excerpt(body: String, title: String?): String {
        val text = body.trim()
        if (title.isNullOrBlank()) return text
        val firstLine = text.lineSequence().firstOrNull().orEmpty()
        return if (firstLine.trim() == title.trim()) text.drop(firstLine.length).trimStart() else text
    }

    private fun encode(value: String): String =
        URLEncoder.encode(value, "UTF-8")
}
