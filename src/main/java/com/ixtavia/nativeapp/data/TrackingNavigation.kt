package com.ixtavia.nativeapp.data

/**
 * Sealed, so a `when` expression over it must cover all six cases.
 */
sealed interface TrackingNavigation {
    data object Blocked : TrackingNavigation
    data object Page : TrackingNavigation
    data class Lesson(val id: String) : TrackingNavigation
    data class External(val url: String) : TrackingNavigation
    data object Export : TrackingNavigation
    data object Close : TrackingNavigation
}
