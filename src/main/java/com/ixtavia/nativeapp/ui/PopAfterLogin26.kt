/*
 * Adapts popScreen to a () -> Unit callback by keeping its pending after-login screen and back
 * stack states.
 */
package com.ixtavia.nativeapp.ui

import androidx.compose.runtime.MutableState

internal class PopAfterLogin26(
    private val pendingAfterLoginDelegate: MutableState<Screen?>,
    private val backStackDelegate: MutableState<List<Screen>>,
) : () -> Unit {
    override fun invoke() {
        popScreen(pendingAfterLoginDelegate, backStackDelegate)
    }
}
