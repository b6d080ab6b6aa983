package com.ixtavia.nativeapp.data

/**
 * Counts the seconds a lesson is really read: only while active, and no longer than IDLE_SECONDS
 * after the last interaction. Times are monotonic seconds from the caller's now().
 */
class ReadingActivityClock {
    data class Sample(val seconds: Int, val visit: Boolean)

    private var active = false
    private var since = 0.0
    private var lastInteraction = 0.0
    private var pending = 0.0
    private var visitReported = false

    fun interact(now: Double) {
        accrue(now)
        lastInteraction = now
    }

    fun setActive(value: Boolean, now: Double) {
        accrue(now)
        // Becoming active counts as an interaction, so a page just opened is read.
        if (value && !active) lastInteraction = now
        active = value
    }

    /** The whole seconds read since the last sample, or null when there are none; visit is true once per clock. */
    fun sample(now: Double): Sample? {
        accrue(now)
        val seconds = pending.toInt()
        if (seconds < 1) return null
        pending -= seconds
        return Sample(seconds, !visitReported).also { visitReported = true }
    }

    fun flush(now: Double) = setActive(false, now)

    private fun accrue(now: Double) {
        if (active) pending += (minOf(now, lastInteraction + IDLE_SECONDS) - maxOf(since, lastInteraction)).coerceAtLeast(0.0)
        since = now
    }

    private companion object {
        const val IDLE_SECONDS = 120.0
    }
}
