package com.ixtavia.nativeapp.data

/**
 * The last unread count and newest message LocalNotifications saw for one kind of message, so
 * each new arrival alerts once.
 */
class NotificationCursor {
    private var unread = 0
    private var latestId: String? = null
    private var latestAt: Long? = null

    /** True when something is unread and it is newer than what this cursor saw last. */
    fun observe(unread: Int, latestId: String?, latestAt: Long?): Boolean {
        val fresh = unread > 0 && (unread > this.unread || latestId != this.latestId || latestAt != this.latestAt)
        this.unread = unread
        this.latestId = latestId
        this.latestAt = latestAt
        return fresh
    }
}
