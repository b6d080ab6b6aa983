package com.ixtavia.nativeapp.data

/**
 * Sealed, so a `when` expression over it must handle all four outcomes.
 */
sealed interface WriterNavigation {
    data object Editor : WriterNavigation
    data object Cancelled : WriterNavigation
    data object Blocked : WriterNavigation
    data class Published(val id: String) : WriterNavigation
}
