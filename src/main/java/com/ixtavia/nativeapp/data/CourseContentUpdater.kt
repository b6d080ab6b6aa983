/*
 * Updates downloaded course content: refresh reads latest.json, and if its manifest hash differs
 * from the stored one, it fetches that manifest and lets the store pull each file by hash. A lock
 * and flag in the companion object limit refresh to one attempt per process.
 */
package com.ixtavia.nativeapp.data

import android.content.Context
import java.io.File
import java.io.InputStream
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

class CourseContentUpdater(context: Context) {
    private val store = CourseContentStore(File(context.filesDir, "course-content"))
    // A setting points runs and tests at another host, such as the local stand-in.
    private val contentBaseUrl = System.getProperty("ixtavia.contentBaseUrl") ?: "https://content-host.example"
    /**
     * Redirects are not followed, so a 3xx response fails the success check in download.
     */
    private val client = OkHttpClient.Builder().followRedirects(false).followSslRedirects(false)
        .connectTimeout(10, TimeUnit.SECONDS).readTimeout(45, TimeUnit.SECONDS)
        .callTimeout(90, TimeUnit.SECONDS).build()

    fun currentLibrary(asset: (String) -> InputStream): OfflineLibrary? =
        OfflineLibrary.newest(OfflineLibrary.load(asset = asset), store.current())

    fun refresh(existing: OfflineLibrary?): Boolean = synchronized(updateLock) {
        // The flag is set before any network work, so a failed download still counts as the one
        // attempt.
        if (checked) return@synchronized false
        checked = true
        val latest = download("latest.json").use { it.bounded(262144) }
        val digest = JSONObject(latest.toString(Charsets.UTF_8)).optString("manifestSha256")
        // Only 64 lowercase hex digits pass, since the digest is placed into a URL path.
        require(Regex("[a-f0-9]{64}").matches(digest))
        if (store.currentHash() == digest) return@synchronized false
        val manifest = download("manifests/$digest.json").use { it.bounded(8388608) }
        store.install(latest, manifest, existing) { entry -> download("files/${entry.sha256}") }
    }

    private fun download(path: String): InputStream {
        // This allowlist admits only the three path shapes; anything else throws before a request
        // is made.
        require(path == "latest.json" || Regex("(?:manifests/[a-f0-9]{64}\\.json|files/[a-f0-9]{64})").matches(path))
        val response = client.newCall(Request.Builder()
            .url("$contentBaseUrl/downloads/content/$path")
            .header("Cache-Control", "no-cache").build()).execute()
        if (!response.isSuccessful) { response.close(); error("Course update is unavailable") }
        return response.body?.byteStream() ?: run {
            response.close()
            error("Empty course response")
        }
    }

    companion object { private val updateLock = Any(); private var checked = false }
}
