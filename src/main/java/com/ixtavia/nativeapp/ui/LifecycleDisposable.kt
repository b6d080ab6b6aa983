/*
 * Serves as a Compose DisposableEffect result that removes one lifecycle observer when it is
 * disposed.
 */
package com.ixtavia.nativeapp.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

class LifecycleDisposable(
    private val lifecycle: Lifecycle?,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    // Detaches the observer when the effect leaves composition.
    override fun dispose() {
        // If the lifecycle is null there is nothing to detach, so dispose does nothing.
        lifecycle?.removeObserver(observer)
    }
}
