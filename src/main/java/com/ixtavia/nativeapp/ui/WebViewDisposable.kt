package com.ixtavia.nativeapp.ui

import android.view.ViewGroup
import androidx.compose.runtime.DisposableEffectResult

class WebViewDisposable(
    private val webView: ReadingWebView,
) : DisposableEffectResult {
    override fun dispose() {
        // Stop any page loading before the WebView is destroyed.
        webView.stopLoading()
        // The WebView must be out of the view tree when it is destroyed.
        (webView.parent as? ViewGroup)?.removeView(webView)
        // destroy must come last; the WebView is unusable afterwards.
        webView.destroy()
    }
}
