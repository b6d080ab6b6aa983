package com.ixtavia.nativeapp.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.LruCache
import com.ixtavia.nativeapp.data.OfflineLibrary
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.URI
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request

internal object PreviewImages {
    /**
     * The limit counts bytes, not entries, because sizeOf reports each bitmap's allocation size,
     * so about 12 MiB of pixels stay resident.
     */
    val cache: LruCache<String, Bitmap> = object : LruCache<String, Bitmap>(12 * 1024 * 1024) {
        override fun sizeOf(key: String, value: Bitmap) = value.allocationByteCount
    }
    // Own client that follows no redirects, so an on-origin path can never bounce
    // to another host.
    val http = OkHttpClient.Builder()
        .followRedirects(false)
        .followSslRedirects(false)
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()

    /**
     * Loads a preview image, in precedence order:
     *
     *  1. **Bundled** — a catalog asset ([bundledAsset], looked up under `catalog/`)
     *     for `/previews/band/…` paths. A missing or unreadable asset falls through to
     *     the offline bundle and then the network.
     *  2. **Offline bundle** — an image entry for the path in the installed bundle.
     *  3. **Network** — a thumbnail fetched on-origin only; any other host or scheme
     *     is never fetched.
     *
     * Size-capped (bytes, then decoded dimensions) so a hostile or corrupt source can
     * never exhaust memory.
     */
    fun load(path: String, offline: OfflineLibrary?, bundledAsset: (String) -> InputStream?): Bitmap? {
        // The app origin; the setting that points Api at another server, such as the local stand-in, points it too.
        val origin = URI(System.getProperty("ixtavia.apiBaseUrl") ?: "https://origin.example")
        val defaultPort = origin.toURL().defaultPort
        val originPorts = if (origin.port in listOf(-1, defaultPort)) listOf(-1, defaultPort) else listOf(origin.port)
        // Accepts a bare absolute path or a URL on the app origin, with no
        // userinfo and no encoded path bytes.
        val pathOnly = URI(path)
            .takeIf {
                it.path == it.rawPath && it.rawUserInfo == null &&
                    ((it.scheme == null && it.rawAuthority == null && path.startsWith('/')) ||
                        (it.scheme == origin.scheme && it.host == origin.host && it.port in originPorts))
            }?.path

        // 1. Bundled catalog artwork, read size-capped so oversized input is never decoded.
        if (pathOnly != null && pathOnly.matches(Regex("/previews/band/[a-z0-9_]+\\.webp"))) {
            // Keyed by the path as given, so the bare path and its full https form are cached as
            // separate entries.
            val key = "bundled:$path"
            cache.get(key)?.let { return it }
            // Any exception while reading or decoding the asset yields null, and loading falls
            // through to the offline bundle and then the network.
            runCatching {
                bundledAsset("catalog$pathOnly")?.use { input ->
                    val out = ByteArrayOutputStream()
                    val buffer = ByteArray(8192)
                    // Reading stops once more than 3 MiB is buffered, so at most the cap plus one
                    // 8 KiB buffer is held before the size check rejects it.
                    while (out.size() <= 3 * 1024 * 1024) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        out.write(buffer, 0, read)
                    }
                    out.toByteArray().takeIf { it.size <= 3 * 1024 * 1024 }?.let(::decode)
                }
            }.getOrNull()?.let {
                cache.put(key, it); return it
            }
        }

        // 2. Offline bundle.
        if (offline != null) {
            // The size check uses the manifest's declared byte count, before any bytes are read.
            offline.manifest.entries.get(pathOnly)
                ?.takeIf { it.type.startsWith("image/") && it.bytes <= 3 * 1024 * 1024 }
                ?.let { entry ->
                    val key = "offline:${entry.sha256}"
                    cache.get(key)?.let { return it }
                    val bytes = offline.open(entry).use { it.readBytes() }
                    // This returns even when decoding fails, so a matching image entry never falls
                    // through to the network.
                    return decode(bytes)?.also { cache.put(key, it) }
                }
        }

        // 3. Network — strictly on-origin; any other host/scheme is never fetched.
        val absolute = if (path.startsWith("/")) "${origin.scheme}://${origin.rawAuthority}$path" else path
        URI(absolute)
            .takeIf { it.scheme == origin.scheme && it.host == origin.host && it.port in originPorts && it.userInfo == null }
            ?: return null
        cache[absolute]?.let { return it }
        // execute() blocks the calling thread, and an I/O failure is thrown to the caller.
        return http.newCall(Request.Builder().url(absolute).build()).execute().use { response ->
            // Redirects are not followed, so any non-success response yields no image.
            // Image bytes are validated by BitmapFactory below (a rejected type simply
            // won't decode).
            if (!response.isSuccessful) return null
            val source = response.body?.byteStream() ?: return null
            // Bound the bytes actually read, independent of any advertised
            // Content-Length: reading stops just past the cap so a larger body is
            // rejected before decode.
            val bytes = source.use { input ->
                val out = ByteArrayOutputStream()
                val buffer = ByteArray(8192)
                while (out.size() <= 3 * 1024 * 1024) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    out.write(buffer, 0, read)
                }
                out.toByteArray()
            }.takeIf { it.size <= 3 * 1024 * 1024 }
                ?: return null
            return decode(bytes)?.also { cache.put(absolute, it) }
        }
    }

    private fun decode(bytes: ByteArray): Bitmap? {
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
        // A bounds-only decode of unreadable bytes leaves the dimensions at -1, so non-images are
        // rejected here without allocating pixels.
        if (options.outWidth <= 0 || options.outHeight <= 0 ||
            options.outWidth > 12000 || options.outHeight > 12000
        ) return null
        val out = BitmapFactory.Options().apply {
            // For example, 4000x3000 gives 5, which the decoder rounds down to 4, producing
            // 1000x750.
            inSampleSize = (maxOf(options.outWidth, options.outHeight) / 800).coerceAtLeast(1)
        }
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size, out)
    }
}
