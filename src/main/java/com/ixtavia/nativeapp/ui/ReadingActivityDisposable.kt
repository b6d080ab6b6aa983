/*
 * On disposal, marks the reading clock inactive, stamped with the time from now().
 */
package com.ixtavia.nativeapp.ui

import androidx.compose.runtime.DisposableEffectResult

import com.ixtavia.nativeapp.data.ReadingActivityClock

class ReadingActivityDisposable(
    private val reading: ReadingActivityClock,
) : DisposableEffectResult {
    override fun dispose() {
        reading.setActive(false, now())
    }
}
