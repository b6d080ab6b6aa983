/*
 * Loads a bundle of offline course files through a caller-supplied asset opener and checks each
 * file's byte count and SHA-256 against its manifest entry before handing out a stream. Loading
 * reads manifest.json and then requires valid "en" and "zh" catalogs. Other locale catalogs are
 * kept only if they list exactly the manifest's courses, all open and ready. catalog then picks a
 * locale's list with fallbacks, and newest chooses between a bundled and a cached library.
 */
package com.ixtavia.nativeapp.data

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap

class OfflineLibrary private constructor(
    val manifest: OfflineManifest,
    private val asset: (String) -> InputStream,
    private val immutable: Boolean
) {
    /**
     * Holds the hashes already checked. It is keyed by hash, so two entries with the same sha256
     * share one verification.
     */
    private val verified = ConcurrentHashMap.newKeySet<String>()
    /**
     * Filled only inside loadOrThrow. Afterwards it is only read.
     */
    private val catalogs = mutableMapOf<String, List<Course>>()

    fun contains(id: String, locale: String) = manifest.contains(id, locale)

    /**
     * For example, "zh-hant" without its own catalog gets the "zh" list, and "de" without one gets
     * "en". Any unlisted tag gets "en".
     */
    fun catalog(locale: String): List<Course> =
        when (normalizeLocaleTag(locale)) {
            "zh-hant" -> catalogs["zh-hant"] ?: catalogs["zh"].orEmpty()
            "zh" -> catalogs["zh"].orEmpty()
            "de", "es", "fr", "ja", "ko" -> catalogs[normalizeLocaleTag(locale)] ?: catalogs["en"].orEmpty()
            else -> catalogs["en"].orEmpty()
        }

    fun open(entry: OfflineEntry): InputStream {
        require(entry in manifest.entries.values)
        // When the library is not immutable, every open rehashes the whole file.
        if (!immutable || entry.sha256 !in verified) {
            val digest = MessageDigest.getInstance("SHA-256")
            var bytes = 0L
            asset(entry.file).use { stream ->
                val buffer = ByteArray(64 * 1024)
                while (true) {
                    val read = stream.read(buffer)
                    if (read == -1) break
                    bytes += read
                    // Fails as soon as the file grows past its declared size, so an oversized file
                    // is never read to the end.
                    require(bytes <= entry.bytes)
                    digest.update(buffer, 0, read)
                }
            }
            require(bytes == entry.bytes)
            require(digest.digest().joinToString("") { "%02x".format(it) } == entry.sha256)
            verified += entry.sha256
        }
        // The hashing stream is already closed, so a second, fresh stream is opened here. The
        // caller must close it.
        return asset(entry.file)
    }

    companion object {
        // Returns null if the manifest or any catalog cannot be read or verified.
        fun load(immutable: Boolean = true, asset: (String) -> InputStream): OfflineLibrary? =
            runCatching { loadOrThrow(immutable, asset) }.getOrNull()

        fun newest(bundled: OfflineLibrary?, cached: OfflineLibrary?): OfflineLibrary? =
            if (bundled == null || cached?.manifest?.isNewerThan(bundled.manifest) == true) cached else bundled

        private fun loadOrThrow(immutable: Boolean, asset: (String) -> InputStream): OfflineLibrary {
            val library = asset("manifest.json").use {
                OfflineLibrary(OfflineManifest(String(readBounded(it, 8 * 1024 * 1024), Charsets.UTF_8)), asset, immutable)
            }
            for (locale in listOf("en", "zh")) {
                // getValue throws if the "en" or "zh" entry is missing, and load turns that into
                // null.
                val courses = library.open(library.manifest.entries.getValue("/__native__/catalog/$locale.json")).use {
                    ForumJson.courses(String(readBounded(it, 2 * 1024 * 1024), Charsets.UTF_8), locale == "zh")
                }
                require(courses.size == library.manifest.courses.size && courses.map { it.id }.toSet() == library.manifest.courses)
                require(courses.all { it.access == "open" && it.status == "ready" })
                library.catalogs[locale] = courses
            }
            for (locale in listOf("de", "es", "fr", "ja", "ko", "zh-hant")) {
                // Optional locales that are absent or fail the checks below are skipped without
                // failing the load.
                val entry = library.manifest.entries["/__native__/catalog/$locale.json"] ?: continue
                val courses = library.open(entry).use {
                    ForumJson.courses(String(readBounded(it, 2 * 1024 * 1024), Charsets.UTF_8), locale == "zh-hant")
                }
                if (courses.size != library.manifest.courses.size ||
                    courses.map { it.id }.toSet() != library.manifest.courses ||
                    courses.any { it.access != "open" || it.status != "ready" }
                ) {
                    continue
                }
                library.catalogs[locale] = courses
            }
            return library
        }

        private fun readBounded(stream: InputStream, limit: Int): ByteArray {
            val output = ByteArrayOutputStream()
            val buffer = ByteArray(16 * 1024)
            while (true) {
                val read = stream.read(buffer)
                if (read == -1) break
                // The check runs before writing, so the buffer never exceeds the limit: 8 MiB for
                // the manifest, 2 MiB per catalog.
                require(output.size() + read <= limit)
                output.write(buffer, 0, read)
            }
            return output.toByteArray()
        }
    }
}
