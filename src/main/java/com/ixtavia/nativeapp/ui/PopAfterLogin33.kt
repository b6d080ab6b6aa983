/*
 * Holds the pending after-login screen state and the back stack state, and passes both to
 * popScreen when invoked.
 */
package com.ixtavia.nativeapp.ui

import androidx.compose.runtime.MutableState

internal class PopAfterLogin33(
    private val pendingAfterLoginDelegate: MutableState<Screen?>,
    private val backStackDelegate: MutableState<List<Screen>>,
) : () -> Unit {
    override fun invoke() {
        popScreen(pendingAfterLoginDelegate, backStackDelegate)
    }
}
