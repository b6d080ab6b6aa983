/*
 * Decides which WebView requests this client serves. Confirm dialogs and file choosers are served
 * only when matching(account, state) holds and the page URL is classified as a tracking page.
 * Accepted requests are parked in shared Compose state so other UI can answer them later. Each new
 * request first clears the one it replaces.
 */
package com.ixtavia.nativeapp.ui

import android.net.Uri
import android.webkit.JsResult
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import com.ixtavia.nativeapp.AppState
import com.ixtavia.nativeapp.data.NativeTrackingPolicy
import com.ixtavia.nativeapp.data.TrackingNavigation

/** Denies permissions; confirms and file choosers are only served for tracking pages of the active account. */
internal class TrackingChromeClient(
    private val account: String?,
    private val state: AppState,
    private val confirmDelegate: MutableState<Pair<String, JsResult>?>,
    private val files: ManagedActivityResultLauncher<Array<String>, List<Uri>>,
    private val fileCallbackDelegate: MutableState<ValueCallback<Array<Uri>>?>,
    private val multipleDelegate: MutableState<Boolean>,
) : WebChromeClient() {
    override fun onPermissionRequest(request: PermissionRequest) {
        request.deny()
    }

    override fun onJsConfirm(
        webView: WebView, url: String, message: String, result: JsResult,
    ): Boolean = if (account == null || !matching(account, state)
        || NativeTrackingPolicy.decision(url, state.api.baseUrl, account, state.user?.id) != TrackingNavigation.Page) {
        // Cancelling and returning true handles the dialog here, so WebView shows no default
        // prompt.
        result.cancel(); true
    } else { confirmDelegate.value?.second?.cancel(); confirmDelegate.value = message to result; true }

    override fun onShowFileChooser(
        webView: WebView, callback: ValueCallback<Array<Uri>>,
        params: FileChooserParams,
    ): Boolean {
        // The chooser gives no page URL, so the check uses the view's current URL instead.
        if (!matching(account, state) || account == null || NativeTrackingPolicy.decision(
                webView.url.orEmpty(), state.api.baseUrl, account, state.user?.id,
            ) != TrackingNavigation.Page) {
            // Answering null ends the request with no files.
            callback.onReceiveValue(null); return true
        }
        // A callback left from an earlier chooser is answered with null before it is replaced.
        fileCallbackDelegate.value?.onReceiveValue(null)
        fileCallbackDelegate.value = callback
        multipleDelegate.value = params.mode == FileChooserParams.MODE_OPEN_MULTIPLE
        // Keeps only MIME entries containing '/'. For example, [".json", "image/png"] becomes
        // ["image/png"].
        val accepted = params.acceptTypes.filter { '/' in it }.toTypedArray()
        files.launch(accepted.ifEmpty { arrayOf("application/json", "image/*") })
        return true
    }
}
