/*
 * Works as a parameterless callback, and each invocation hands the stored pending-screen and back
 * stack holders to popScreen.
 */
package com.ixtavia.nativeapp.ui

import androidx.compose.runtime.MutableState

internal class PopAfterLogin24(
    private val pendingAfterLoginDelegate: MutableState<Screen?>,
    private val backStackDelegate: MutableState<List<Screen>>,
) : () -> Unit {
    override fun invoke() {
        popScreen(pendingAfterLoginDelegate, backStackDelegate)
    }
}
