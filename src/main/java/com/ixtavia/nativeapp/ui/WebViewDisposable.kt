package com.ixtavia.nativeapp.ui

import androidx.compose.runtime.DisposableEffectResult

class WebViewDisposable(
    private val webView: ReadingWebView,
) : DisposableEffectResult {
    override fun dispose() {
        // Stop any page loading before the WebView is destroyed.
        webView.stopLoading()
        // destroy must come last; the WebView is unusable afterwards.
        webView.destroy()
    }
}
