/*
 * Poll outcomes: pending with a retry delay in seconds, ready, or expired.
 */
package com.ixtavia.nativeapp.data

sealed interface GooglePoll {
    data class Pending(val retryAfterSeconds: Int) : GooglePoll
    data object Ready : GooglePoll
    data object Expired : GooglePoll
}
