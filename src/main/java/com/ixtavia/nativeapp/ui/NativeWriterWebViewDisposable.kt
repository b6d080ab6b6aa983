/*
 * Cleans up when the composable that owns the WebView leaves composition. Any pending file-chooser
 * callback receives null and is cleared, and pending confirm and alert results are cancelled.
 * After that, loading stops and the view is destroyed, so page scripts still waiting on these
 * callbacks are released before the WebView goes away.
 */
package com.ixtavia.nativeapp.ui

import android.net.Uri
import android.webkit.JsResult
import android.webkit.ValueCallback
import android.webkit.WebView
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue

class NativeWriterWebViewDisposable(
	private val view: WebView,
	private val fileCallbackDelegate: MutableState<ValueCallback<Array<Uri>>?>,
	private val confirmDialogDelegate: MutableState<Pair<String, JsResult>?>,
	private val alertDialogDelegate: MutableState<Pair<String, JsResult>?>
) : DisposableEffectResult {
	override fun dispose() {
		var fileCallback by fileCallbackDelegate
		fileCallback?.onReceiveValue(null)
		fileCallback = null
		val confirmDialog by confirmDialogDelegate
		confirmDialog?.second?.cancel()
		val alertDialog by alertDialogDelegate
		alertDialog?.second?.cancel()
		view.stopLoading()
		view.destroy()
	}
}
