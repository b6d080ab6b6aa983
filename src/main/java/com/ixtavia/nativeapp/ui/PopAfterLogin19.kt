/*
 * Binds the pending after-login screen state and the back stack state into a no-argument callback
 * that runs popScreen.
 */
package com.ixtavia.nativeapp.ui

import androidx.compose.runtime.MutableState

internal class PopAfterLogin19(
    private val pendingAfterLoginDelegate: MutableState<Screen?>,
    private val backStackDelegate: MutableState<List<Screen>>,
) : () -> Unit {
    override fun invoke() {
        popScreen(pendingAfterLoginDelegate, backStackDelegate)
    }
}
