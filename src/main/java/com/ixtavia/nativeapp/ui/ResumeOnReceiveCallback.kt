/*
 * Resumes a waiting coroutine once a WebView value arrives, ignoring the value itself and doing
 * nothing if the coroutine is no longer active.
 */
package com.ixtavia.nativeapp.ui

import android.webkit.ValueCallback

import kotlin.coroutines.resume

import kotlinx.coroutines.CancellableContinuation

internal class ResumeOnReceiveCallback<T>(
    private val continuation: CancellableContinuation<Unit>,
) : ValueCallback<Boolean> {
    override fun onReceiveValue(value: Boolean?) {
        if (continuation.isActive) continuation.resume(Unit)
    }
}
