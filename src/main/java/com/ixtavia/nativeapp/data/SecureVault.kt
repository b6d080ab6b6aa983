package com.ixtavia.nativeapp.data

import android.content.Context
import android.util.Base64

/**
 * Small secrets (session cookies, DM keys, pinned peer keys) by key, in a preferences file private
 * to the app and kept out of backups (allowBackup is off).
 */
class SecureVault(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences("ixtavia_vault", Context.MODE_PRIVATE)

    fun read(key: String): ByteArray? =
        prefs.getString(key, null)?.let { Base64.decode(it, Base64.NO_WRAP) }

    fun write(key: String, value: ByteArray) {
        // commit, not apply, so a key is on disk before the caller zeroes or drops its copy.
        check(prefs.edit().putString(key, Base64.encodeToString(value, Base64.NO_WRAP)).commit())
    }

    fun remove(key: String) {
        check(prefs.edit().remove(key).commit())
    }

    /** Drops every account's DM key and pinned peer keys; cookies stay. */
    fun forgetDm() {
        val editor = prefs.edit()
        prefs.all.keys.filter { it.startsWith("dm:") || it.startsWith("dm-peer:") }.forEach(editor::remove)
        check(editor.commit())
    }
}
