package com.ixtavia.nativeapp.data

/**
 * What NativeTrackingPolicy allows a navigation inside the tracking page to do.
 */
sealed interface TrackingNavigation {
    data object Blocked : TrackingNavigation
    data object Page : TrackingNavigation
    data class Lesson(val id: String) : TrackingNavigation
    data class External(val url: String) : TrackingNavigation
    data object Export : TrackingNavigation
    data object Close : TrackingNavigation
}
