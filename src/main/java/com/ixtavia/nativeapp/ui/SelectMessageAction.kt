/*
 * Click handler that marks one direct message as selected by writing it into shared UI state.
 */
package com.ixtavia.nativeapp.ui

import androidx.compose.runtime.MutableState
import com.ixtavia.nativeapp.data.DmMessage

internal class SelectMessageAction(
    private val message: DmMessage,
    private val selected: MutableState<DmMessage?>
) : () -> Unit {
    override fun invoke() {
        // Replaces any earlier selection, so the last message clicked is the one selected.
        selected.value = message
    }
}
