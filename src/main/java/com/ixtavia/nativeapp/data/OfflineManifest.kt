/*
 * Parses a manifest JSON string and checks it strictly in the constructor, throwing as soon as any
 * rule fails, so every constructed instance satisfies them all. The init block fills the four
 * read-only fields once, and the companion's path helpers are shared by validation and lookup.
 * After construction, resolve maps an HTTPS URL on the fixed host to a stored entry, with a
 * fallback for localized lesson paths. contains checks lesson availability for a locale, and
 * isNewerThan compares generation times.
 */
package com.ixtavia.nativeapp.data

import java.net.URI
import java.time.Instant
import org.json.JSONObject

class OfflineManifest(raw: String) {
    val revision: String
    val generatedAtMillis: Long
    val courses: Set<String>
    val entries: Map<String, OfflineEntry>

    companion object {
        const val HOST = "offline.app.example"
        const val ORIGIN = "https://$HOST"

        private val SUBJECTS = setOf("math", "physics", "chemistry", "biology", "informatics")
        private val REQUIRED_CATALOG_PATHS = setOf(
            "/__native__/catalog/en.json",
            "/__native__/catalog/zh.json",
        )
        private val OPTIONAL_CATALOG_PATHS = setOf(
            "/__native__/catalog/de.json",
            "/__native__/catalog/es.json",
            "/__native__/catalog/fr.json",
            "/__native__/catalog/ja.json",
            "/__native__/catalog/ko.json",
            "/__native__/catalog/zh-hant.json",
        )
        private val CATALOG_PATHS = REQUIRED_CATALOG_PATHS + OPTIONAL_CATALOG_PATHS

        private fun validPath(path: String): Boolean {
            // Requires a leading slash and allowed characters only; "//" rules out empty segments.
            // "/vis/a/../b" fails on its ".." segment, and a bare "/" fails because the regex
            // needs at least one character after it.
            if (!Regex("/[A-Za-z0-9_./@-]+").matches(path) || path.contains("//")) return false
            return path.split('/').none { it == "." || it == ".." }
        }

        // Accepts "/vis/<id>" with at most one locale segment before it, so "/ja/vis/optics"
        // yields "optics" while "/vis/a/b" yields null.
        private fun lessonId(path: String): String? {
            return Regex("^/(?:(?:zh-hans|zh-hant|zh|de|es|fr|ja|ko)/)?vis/([a-z0-9_]+)$")
                .matchEntire(path)?.groupValues?.get(1)
        }

        fun lessonPath(id: String, locale: String): String {
            val tag = normalizeLocaleTag(locale)
            // Only tags normalized to "zh" or "zh-hant" use the "/zh" copy; any other locale gets
            // the unprefixed path.
            val prefix = if (tag == "zh" || tag == "zh-hant") "/zh" else ""
            return "$prefix/vis/$id"
        }

        fun onlineLessonPath(id: String, locale: String): String {
            val prefix = localePathPrefix(locale)
            // "lab/chemistry" is the one id mapped outside "/vis/".
            return if (id == "lab/chemistry") "$prefix/lab/chemistry" else "$prefix/vis/$id"
        }
    }

    init {
        val manifestJson = JSONObject(raw)
        // getInt and getBoolean throw when a key is missing, so absent fields also reject the
        // manifest.
        require(
            manifestJson.getInt("schema") == 1 &&
                manifestJson.getBoolean("native"),
        )
        val parsedRevision = manifestJson.getString("revision")
        require(parsedRevision.matches(Regex("[a-f0-9]{40}")))
        revision = parsedRevision
        // A missing generatedAt becomes an empty string, Instant.parse throws on it, runCatching
        // turns that into null, and requireNotNull then rejects the manifest.
        generatedAtMillis = requireNotNull(
            manifestJson.optString("generatedAt")
                .runCatching { Instant.parse(this).toEpochMilli() }
                .getOrNull(),
        )
        val courseArray = manifestJson.getJSONArray("courses")
        require(courseArray.length() in 1..1000)
        val parsedCourses = List(courseArray.length()) { index ->
            courseArray.getString(index).also { course ->
                require(course.matches(Regex("[a-z0-9_]+")) && course !in SUBJECTS)
            }
        }
        courses = parsedCourses.toSet()
        // Catches duplicates: ["a","a"] gives a set of size 1 against an array length of 2.
        require(courses.size == courseArray.length())
        val entryObject = manifestJson.getJSONObject("entries")
        require(entryObject.length() in 1..20_000)
        val parsedEntries = mutableMapOf<String, OfflineEntry>()
        // Each path must be well formed, must not sit under an account or API style root, with or
        // without a locale prefix, and must not be a ".map" file.
        entryObject.keys().asSequence().forEach { path ->
            require(
                validPath(path) &&
                    !path.contains(
                        Regex(
                            "^/(?:(?:zh-hans|zh-hant|zh|de|es|fr|ja|ko)/)?" +
                                "(?:api|login|register|account|forum|profile|client|settings)(?:/|$)",
                        ),
                    ) &&
                    !path.endsWith(".map"),
            )
            // The "/__native__/" prefix is reserved for the known catalog files.
            require(!path.startsWith("/__native__/") || path in CATALOG_PATHS)
            val item = entryObject.getJSONObject(path)
            val sha256 = item.getString("sha256")
            require(sha256.matches(Regex("[a-f0-9]{64}")))
            val file = item.getString("file")
            // Entries are content-addressed, so the stored file name must be derived from the
            // entry's own hash.
            require(file == "files/$sha256")
            val bytes = item.getLong("bytes")
            require(bytes in 0..(128L * 1024 * 1024))
            val type = item.getString("type")
            require(type.matches(Regex("[a-z0-9.+-]+/[a-z0-9.+-]+")))
            val page = item.optBoolean("page")
            // A page must be HTML and a lesson of a declared course; a non-page HTML entry is
            // allowed only under "/models/".
            if (page) require(type == "text/html" && lessonId(path)?.let { it in courses } == true)
            else require(type != "text/html" || path.startsWith("/models/"))
            parsedEntries[path] = OfflineEntry(file, sha256, bytes, type, page)
        }
        entries = parsedEntries
        // The declared total must equal the exact sum of the entry sizes.
        require(entries.values.sumOf { it.bytes } == manifestJson.getLong("bytes"))
        // Every course needs both a default page and a "/zh" page, and both must be marked as
        // pages.
        courses.forEach { course ->
            listOf("/vis/$course", "/zh/vis/$course").forEach { page ->
                require(entries[page]?.page == true)
            }
        }
        REQUIRED_CATALOG_PATHS.forEach { path ->
            val entry = entries[path]
            require(entry != null && !entry.page && entry.type == "application/json")
        }
        OPTIONAL_CATALOG_PATHS.forEach { path ->
            val entry = entries[path]
            require(entry == null || (!entry.page && entry.type == "application/json"))
        }
    }

    fun resolve(url: String, method: String = "GET", mainFrame: Boolean = false): OfflineEntry? {
        if (method != "GET") return null
        val uri = runCatching { URI(url) }.getOrNull() ?: return null
        if (
            uri.scheme != "https" ||
            uri.host != HOST ||
            uri.rawUserInfo != null ||
            uri.port !in setOf(-1, 443)
        ) return null
        val path = uri.rawPath ?: return null
        if (!validPath(path) || path != uri.path) return null
        // Localized lesson paths fall back to the bundled zh or default copy.
        val canonical = when {
            // For example, "/zh-hant/vis/optics" falls back to "/zh/vis/optics", while
            // "/fr/vis/optics" falls back to "/vis/optics".
            path.startsWith("/zh-hant/vis/") -> "/zh/vis/${path.removePrefix("/zh-hant/vis/")}"
            path.contains(Regex("^/(?:de|es|fr|ja|ko)/vis/")) ->
                "/vis/${path.substringAfter("/vis/")}"
            else -> null
        }
        // The exact path wins; the canonical path is tried only when the exact path has no entry.
        val entry = entries[path] ?: canonical?.let(entries::get) ?: return null
        // Main-frame navigations may load only page entries, while subresources may load any
        // entry.
        return if (mainFrame && !entry.page) null else entry
    }

    fun contains(id: String, locale: String): Boolean =
        id in courses && entries[lessonPath(id, locale)]?.page == true

    /**
     * Strictly greater, so two manifests generated at the same instant are not newer than each
     * other.
     */
    fun isNewerThan(other: OfflineManifest): Boolean =
        generatedAtMillis > other.generatedAtMillis
}
