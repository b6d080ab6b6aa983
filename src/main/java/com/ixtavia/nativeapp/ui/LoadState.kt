package com.ixtavia.nativeapp.ui

/** What a screen shows for a load: a spinner, the value, or the failure with its message. */
sealed interface LoadState<out T> {
    data object Loading : LoadState<Nothing>
    data class Ready<T>(val value: T) : LoadState<T>
    data class Failed(val message: String) : LoadState<Nothing>
}
