/*
 * Each invocation calls popScreen with the held state objects themselves, so popScreen can read
 * their values as of that moment.
 */
package com.ixtavia.nativeapp.ui

import androidx.compose.runtime.MutableState

internal class PopAfterLogin28(
    private val pendingAfterLoginDelegate: MutableState<Screen?>,
    private val backStackDelegate: MutableState<List<Screen>>,
) : () -> Unit {
    override fun invoke() {
        popScreen(pendingAfterLoginDelegate, backStackDelegate)
    }
}
