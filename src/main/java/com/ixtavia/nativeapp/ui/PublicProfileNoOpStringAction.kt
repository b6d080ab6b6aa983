package com.ixtavia.nativeapp.ui

/**
 * A single shared instance, so remember needs no keys for it.
 */
internal object PublicProfileNoOpStringAction : (String) -> Unit {
    // Ignores the given value.
    override fun invoke(it: String) {
    }
}
