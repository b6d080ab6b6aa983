package com.ixtavia.nativeapp.data

/**
 * What NativeWriterPolicy allows a navigation inside the writer to do.
 */
sealed interface WriterNavigation {
    data object Editor : WriterNavigation
    data object Cancelled : WriterNavigation
    data object Blocked : WriterNavigation
    data class Published(val id: String) : WriterNavigation
}
