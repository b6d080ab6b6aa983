package com.ixtavia.nativeapp.ui

import android.webkit.ValueCallback
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

/** Resumes the waiting continuation, if still active, once the WebView delivers a value. */
private class ResumeOnReceive(
    private val continuation: CancellableContinuation<Unit>,
) : ValueCallback<Boolean> {
    override fun onReceiveValue(value: Boolean?) {
        // The value is ignored, and the isActive check avoids resuming a cancelled or already
        // resumed continuation.
        if (continuation.isActive) continuation.resume(Unit)
    }
}
