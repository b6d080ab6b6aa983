/*
 * Works as the cleanup step of a Compose disposable effect. It answers any pending WebView
 * requests before it tears down the view.
 */
package com.ixtavia.nativeapp.ui

import android.net.Uri
import android.webkit.JsResult
import android.webkit.ValueCallback
import android.webkit.WebView
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

/** Cancels pending file and confirm callbacks, then stops and destroys the WebView. */
private class WebViewDisposer(
    private val view: WebView,
    private val fileCallbackDelegate: MutableState<ValueCallback<Array<Uri>>?>,
    private val confirmDelegate: MutableState<Pair<String, JsResult>?>,
) : DisposableEffectResult {
    override fun dispose() {
        // Null lets the page's chooser finish instead of waiting on a view that is going away.
        fileCallbackDelegate.value?.onReceiveValue(null)
        confirmDelegate.value?.second?.cancel()
        // Loading stops before destroy, and the view must not be used afterwards.
        view.stopLoading()
        view.destroy()
    }
}
