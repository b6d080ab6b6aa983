/*
 * Shows one generic new-message notification for a single bound account when message metadata
 * reports new activity. bind keeps the current account and two NotificationCursor instances in
 * memory, one for system messages and one for direct messages. enable saves the opted-in account
 * id to preferences and creates the channel. observe posts only when the bound account, the saved
 * opt-in and the metadata's accountId all match. Call bind or enable first. Switching accounts
 * resets both cursors and cancels alerts already shown.
 */
package com.ixtavia.nativeapp.data

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import com.ixtavia.nativeapp.MainActivity
import com.ixtavia.nativeapp.R
import org.json.JSONObject

/**
 * Local new-message alerts. Only a generic notification is shown; the notification never contains the
 * sender, subject, preview, room or message body.
 */
class LocalNotifications(context: Context) {
    companion object {
        private const val CHANNEL = "account_messages"
        private const val SYSTEM_NOTIFICATION = 107
        /**
         * Posting uses only SYSTEM_NOTIFICATION; both ids are cancelled on reset.
         */
        private const val DIRECT_NOTIFICATION = 108
    }

    private val context = context.applicationContext
    private val prefs = this.context.getSharedPreferences("ixtavia_notifications", Context.MODE_PRIVATE)
    private val manager = checkNotNull(this.context.getSystemService(NotificationManager::class.java))
    private var account: String? = null
    private var systemCursor = NotificationCursor()
    private var directCursor = NotificationCursor()

    fun allowed(): Boolean =
        manager.areNotificationsEnabled() && (manager.getNotificationChannel(CHANNEL)?.importance ?: NotificationManager.IMPORTANCE_DEFAULT) != NotificationManager.IMPORTANCE_NONE

    /**
     * The account must be both opted in on disk and allowed by the system.
     */
    fun enabled(id: String?): Boolean = id != null && prefs.getString("account", null) == id && allowed()

    /** Binds to one account, resetting the cursors and cancelling shown alerts when the account changes. */
    fun bind(id: String?) {
        if (account == id) return
        account = id
        systemCursor = NotificationCursor()
        directCursor = NotificationCursor()
        manager.cancel(SYSTEM_NOTIFICATION)
        manager.cancel(DIRECT_NOTIFICATION)
    }

    /** Enabling stores the account scope on disk; disabling clears it and cancels shown alerts. */
    fun enable(id: String, value: Boolean) {
        bind(id)
        if (value) {
            val channel = NotificationChannel(CHANNEL, "IxtaVia messages", NotificationManager.IMPORTANCE_DEFAULT)
            channel.description = "Generic new-message alerts; message contents remain private."
            channel.lockscreenVisibility = Notification.VISIBILITY_PRIVATE
            manager.createNotificationChannel(channel)
            prefs.edit().putString("account", id).apply()
        } else {
            // This removes every key in this preferences file, not only "account".
            prefs.edit().clear().apply()
            manager.cancel(SYSTEM_NOTIFICATION)
            manager.cancel(DIRECT_NOTIFICATION)
        }
        // The cursors are reset here as well, because bind returns early when the account is
        // unchanged.
        systemCursor = NotificationCursor()
        directCursor = NotificationCursor()
    }

    /** Remove every OS-visible and persisted alert scope without removing forum data. */
    fun clear() {
        prefs.edit().clear().apply()
        bind(null)
        manager.cancel(SYSTEM_NOTIFICATION)
        manager.cancel(DIRECT_NOTIFICATION)
    }

    fun observe(id: String, metadata: JSONObject, locale: String) {
        if (account != id || !enabled(id) || metadata.optString("accountId") != id) return
        // From API 33 the runtime permission must be granted, or nothing is posted.
        if (Build.VERSION.SDK_INT >= 33 && context.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return
        var notify = false
        // Both cursors are updated on every call, even after the first one reports new activity.
        listOf("system" to systemCursor, "direct" to directCursor).forEach { (kind, cursor) ->
            val item = metadata.optJSONObject(kind) ?: return@forEach
            // A null latestAt is passed on as null, not as the 0 that optLong would return.
            val updatedAt = if (item.isNull("latestAt")) null else item.optLong("latestAt")
            if (cursor.observe(item.optInt("unread"), item.nullableText("latestId"), updatedAt)) notify = true
        }
        if (!notify) return
        val open = Intent(context, MainActivity::class.java).setAction("com.ixtavia.OPEN_MESSAGES").putExtra("notificationAccount", id).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // Reusing one request code with FLAG_UPDATE_CURRENT means later posts refresh the same
        // PendingIntent's extras.
        val pending = PendingIntent.getActivity(context, SYSTEM_NOTIFICATION, open, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        // Any tag other than "zh" or "es" falls back to English.
        val text = when (normalizeLocaleTag(locale)) {
            "zh" -> "你有新消息。打开 IxtaVia 查看。"
            "es" -> "Tienes mensajes nuevos. Abre IxtaVia para leerlos."
            else -> "You have new messages. Open IxtaVia to read them."
        }
        val notification = Notification.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_notification).setContentTitle("IxtaVia").setContentText(text)
            .setStyle(Notification.BigTextStyle().bigText(text)).setContentIntent(pending).setAutoCancel(true)
            .setVisibility(Notification.VISIBILITY_PRIVATE).setCategory(Notification.CATEGORY_MESSAGE).build()
        // Failures from notify are swallowed, so observe does not throw at this step.
        runCatching { manager.notify(SYSTEM_NOTIFICATION, notification) }
    }
}
