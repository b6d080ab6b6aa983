/*
 * Checks that OfflineManifest resolves only requests to its own origin and refuses any manifest
 * that breaks its rules. manifest() builds a valid root with five 10-byte entries, a page in
 * English and Chinese for the one course, both catalogs and a script. It then applies a change
 * before serializing, so each refusal case breaks a single rule. resolve returns the matching
 * entry or null.
 */
package com.ixtavia.nativeapp.data

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

class OfflineManifestTest {
    /**
     * The file name repeats the sha256, so hash and file agree unless a test rewrites one of them.
     */
    private fun entry(hash: Char, type: String, page: Boolean = false, bytes: Long = 10) =
        JSONObject().put("sha256", "$hash".repeat(64)).put("file", "files/" + "$hash".repeat(64))
            .put("bytes", bytes).put("type", type).put("page", page)

    private fun manifest(change: (JSONObject) -> Unit = {}): String {
        val entries = JSONObject()
            .put("/vis/optics", entry('a', "text/html", page = true))
            .put("/zh/vis/optics", entry('b', "text/html", page = true))
            .put("/__native__/catalog/en.json", entry('c', "application/json"))
            .put("/__native__/catalog/zh.json", entry('d', "application/json"))
            .put("/models/optics/scene.js", entry('e', "text/javascript"))
        // The total bytes of 50 matches five entries of 10 bytes.
        val root = JSONObject().put("schema", 1).put("native", true).put("revision", "f".repeat(40))
            .put("generatedAt", "2026-01-02T03:04:05Z").put("courses", JSONArray(listOf("optics"))).put("entries", entries)
            .put("bytes", 50)
        change(root)
        return root.toString()
    }

    @Test
    fun resolvesOnlyItsOwnHostAndLetsMainFramesLoadOnlyPages() {
        val manifest = OfflineManifest(manifest())
        val origin = OfflineManifest.ORIGIN
        assertEquals("a".repeat(64), manifest.resolve("$origin/vis/optics", mainFrame = true)?.sha256)
        // Localized lesson paths fall back to the bundled copies.
        assertEquals("a".repeat(64), manifest.resolve("$origin/ja/vis/optics")?.sha256)
        assertEquals("b".repeat(64), manifest.resolve("$origin/zh-hant/vis/optics")?.sha256)
        assertEquals("e".repeat(64), manifest.resolve("$origin/models/optics/scene.js")?.sha256)
        // A main frame may load only entries marked page; the script is not one.
        assertNull(manifest.resolve("$origin/models/optics/scene.js", mainFrame = true))
        assertNull(manifest.resolve("$origin/vis/optics", method = "POST"))
        // Plain http to the same host is refused; only ORIGIN matches.
        assertNull(manifest.resolve("http://${OfflineManifest.HOST}/vis/optics"))
        assertNull(manifest.resolve("https://other.example/vis/optics"))
        // A percent-encoded path is not decoded to match "/vis/optics".
        assertNull(manifest.resolve("$origin/vis/%6Fptics"))
        assertEquals(true, manifest.contains("optics", "zh-TW"))
    }

    @Test
    fun refusesAManifestThatBreaksAnyRule() {
        // The cases, in order: total bytes off by one, a malformed revision, a repeated course, a
        // missing zh page, a missing zh catalog, a file not named by its hash, an entry under
        // /api, a path with "..", and an html entry that is not a page. Where an entry is removed
        // or added, bytes is set to 40 or 60 so that the total stays right and only the named rule
        // fails.
        val broken = listOf<(JSONObject) -> Unit>(
            { it.put("bytes", 49) },
            { it.put("revision", "not-a-revision") },
            { it.put("courses", JSONArray(listOf("optics", "optics"))) },
            { it.getJSONObject("entries").remove("/zh/vis/optics"); it.put("bytes", 40) },
            { it.getJSONObject("entries").remove("/__native__/catalog/zh.json"); it.put("bytes", 40) },
            { it.getJSONObject("entries").getJSONObject("/vis/optics").put("file", "files/" + "b".repeat(64)) },
            { it.getJSONObject("entries").put("/api/session", entry('f', "application/json")); it.put("bytes", 60) },
            { it.getJSONObject("entries").put("/vis/../secret", entry('f', "text/plain")); it.put("bytes", 60) },
            { it.getJSONObject("entries").put("/other.html", entry('f', "text/html")); it.put("bytes", 60) },
        )
        // Any exception counts as a refusal.
        broken.forEach { change -> assertThrows(Exception::class.java) { OfflineManifest(manifest(change)) } }
    }
}
