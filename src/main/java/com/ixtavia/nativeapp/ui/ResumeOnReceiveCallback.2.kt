package com.ixtavia.nativeapp.ui

import android.webkit.ValueCallback
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

internal class ResumeOnReceiveCallback(private val continuation: CancellableContinuation<Unit>) : ValueCallback<Boolean> {
	override fun onReceiveValue(value: Boolean?) {
		// Ignores the value; the guard stops a second or late resume.
		if (continuation.isActive) continuation.resume(Unit)
	}
}
