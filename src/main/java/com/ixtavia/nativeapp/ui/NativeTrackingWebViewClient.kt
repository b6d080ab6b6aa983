/*
 * Connects a WebView's load events to Compose state and routes its navigations through
 * NativeTrackingPolicy. Load failures and finishes clear the loading flag, and failures also set
 * the failed flag. Each allowed navigation becomes one of five outcomes: an in-view page load, a
 * close, an export, a lesson callback or an external view intent.
 */
package com.ixtavia.nativeapp.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.net.http.SslError
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.ixtavia.nativeapp.AppState
import com.ixtavia.nativeapp.data.NativeTrackingPolicy
import com.ixtavia.nativeapp.data.TrackingNavigation

/**
 * close and lesson are State holders read at call time, so the latest callbacks run.
 */
class NativeTrackingWebViewClient(
    private val loading: MutableState<Boolean>,
    private val failed: MutableState<Boolean>,
    private val account: String?,
    private val state: AppState,
    private val export: ManagedActivityResultLauncher<String, Uri?>,
    private val close: State<() -> Unit>,
    private val exportError: MutableState<Boolean>,
    private val lesson: State<(String) -> Unit>,
    private val context: Context,
    private val matching: (String?, AppState) -> Boolean,
) : WebViewClient() {
    /**
     * Runs after failures too, so loading ends even when failed is set.
     */
    override fun onPageFinished(view: WebView, url: String) { loading.value=false }
    /**
     * Subresource errors are ignored; only the main document marks the page failed.
     */
    override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) { if(request.isForMainFrame){loading.value=false;failed.value=true} }
    /**
     * A main-frame 404 or 500 counts as failure; redirects and 2xx do not.
     */
    override fun onReceivedHttpError(view: WebView, request: WebResourceRequest, response: WebResourceResponse) { if(request.isForMainFrame && response.statusCode >= 400) { loading.value=false;failed.value=true } }
    /**
     * Every certificate error is cancelled, whatever its kind.
     */
    override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) { handler.cancel();failed.value=true;loading.value=false }
    // Only main-frame GET navigations for the matching account are routed through the policy; everything else is blocked.
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest) = if (!matching(account,state) || !request.isForMainFrame || request.method!="GET" || account==null) true else when(val decision=NativeTrackingPolicy.decision(request.url.toString(),state.api.baseUrl,account,state.user?.id)){
        // Only Page returns false, letting the WebView load it itself; Export clears exportError
        // before asking for a file named IxtaVia-knowledge.json.
        TrackingNavigation.Page->false; TrackingNavigation.Close->{close.value();true}; TrackingNavigation.Export->{exportError.value=false;export.launch("IxtaVia-knowledge.json");true}
        is TrackingNavigation.Lesson->{lesson.value(decision.id);true}; is TrackingNavigation.External->{ if(request.hasGesture()) runCatching{context.startActivity(Intent(Intent.ACTION_VIEW,Uri.parse(decision.url)))};true}
        // External opens only on a user gesture, runCatching swallows launch failures, and like
        // Blocked it keeps the WebView from loading.
        TrackingNavigation.Blocked->true
    }
}
