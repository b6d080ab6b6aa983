/*
 * Keeps OkHttp cookies in the secure vault as one newline-separated record per cookie, with fields
 * joined by a control character. Each public method runs under one lock, and each read first moves
 * any cookie string still held in plain preferences into the vault. Requests to ixtavia.com get a
 * device cookie when none is stored, and its value comes from an ID generated once and saved in
 * preferences.
 */
package com.ixtavia.nativeapp.data

import android.content.Context
import java.util.UUID
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl

class CookieStore(context: Context, private val vault: SecureVault) : CookieJar {
    private val prefs = context.applicationContext.getSharedPreferences("ixtavia_cookies", Context.MODE_PRIVATE)
    private val lock = Any()
    /**
     * The device ID is generated on first construction and persisted, so later instances reuse the
     * same value.
     */
    private val deviceId = prefs.getString("axiom_device_id", null) ?: UUID.randomUUID().toString().also {
        prefs.edit().putString("axiom_device_id", it).apply()
    }

    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        synchronized(lock) {
            // Merging by name lets a new cookie replace any stored one with that name whatever its
            // domain or path, and the whole set is rewritten each time. Expired cookies are not
            // removed here.
            val current = load().associateBy { it.name }.toMutableMap()
            cookies.forEach { current[it.name] = it }
            vault.write(KEY, current.values.joinToString("\n") { encode(it) }.toByteArray())
        }
    }

    override fun loadForRequest(url: HttpUrl): List<Cookie> =
        synchronized(lock) {
            val now = System.currentTimeMillis()
            // Cookie.matches checks domain, path and the secure flag against the URL, so only
            // applicable, unexpired cookies are sent.
            val cookies = load()
                .filter { it.expiresAt > now && it.matches(url) }
                .toMutableList()
            // Attach the device cookie for the app's own host when none is stored.
            if (cookies.none { it.name == DEVICE_COOKIE } && url.host == "ixtavia.com") {
                // The device cookie is attached but not stored, and each request sets its expiry
                // 365 days from now.
                cookies += Cookie.Builder()
                    .name(DEVICE_COOKIE)
                    .value(deviceId)
                    .hostOnlyDomain("ixtavia.com")
                    .secure()
                    .path("/")
                    .expiresAt(now + DEVICE_TTL_MILLIS)
                    .build()
            }
            cookies
        }

    /**
     * Reads the stored session value without checking its expiry or host.
     */
    fun sessionToken(): String? = synchronized(lock) { load().firstOrNull { it.name == SESSION_COOKIE }?.value }

    fun clearSession() {
        synchronized(lock) {
            val kept = load().filterNot { it.name == SESSION_COOKIE }
            vault.write(KEY, kept.joinToString("\n") { encode(it) }.toByteArray())
        }
    }

    private fun load(): List<Cookie> {
        // Move cookies kept in plain preferences into the vault.
        val legacy = prefs.getString(KEY, null)
        if (legacy != null) {
            vault.write(KEY, legacy.toByteArray())
            // commit runs synchronously, and check throws if the legacy entry could not be
            // removed.
            check(prefs.edit().remove(KEY).commit())
        }
        // A missing vault entry gives an empty list, and lines decode rejects are skipped.
        return vault.read(KEY)?.toString(Charsets.UTF_8).orEmpty().lines().mapNotNull(::decode)
    }

    private fun encode(cookie: Cookie): String = listOf(
        cookie.name,
        cookie.value,
        cookie.domain,
        cookie.path,
        cookie.expiresAt.toString(),
        cookie.secure.toString(),
        cookie.httpOnly.toString(),
        cookie.hostOnly.toString(),
    ).joinToString(SEPARATOR)

    private fun decode(line: String): Cookie? {
        if (line.isBlank()) return null
        val parts = line.split(SEPARATOR)
        // A record must have all eight fields written by encode.
        if (parts.size < 8) return null
        // An unparseable expiry becomes 0, which loadForRequest treats as already expired.
        val builder = Cookie.Builder()
            .name(parts[0])
            .value(parts[1])
            .path(parts[3])
            .expiresAt(parts[4].toLongOrNull() ?: 0)
        // A host-only record matches just that host, while the other branch sets a domain that
        // subdomains also match.
        if (parts[7].toBoolean()) builder.hostOnlyDomain(parts[2]) else builder.domain(parts[2])
        if (parts[5].toBoolean()) builder.secure()
        if (parts[6].toBoolean()) builder.httpOnly()
        // build throws on invalid values such as a malformed domain, and such records are dropped.
        return runCatching { builder.build() }.getOrNull()
    }

    private companion object {
        const val KEY = "cookies"
        const val SESSION_COOKIE = "axiom_session"
        const val DEVICE_COOKIE = "axiom_device"
        const val DEVICE_TTL_MILLIS = 365L * 24L * 60L * 60L * 1_000L
        const val SEPARATOR = "\u0001"
    }
}
