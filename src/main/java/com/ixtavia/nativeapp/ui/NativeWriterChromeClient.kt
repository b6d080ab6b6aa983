/*
 * Handles the page's confirm, alert and file-chooser requests for a WebView by storing each
 * pending JsResult or file callback in shared Compose state for the UI to answer. Each handler
 * first checks the account with matchingAccount. If the account does not match or is null, it
 * answers at once so the page script is not left waiting. A new request settles any earlier
 * pending one of the same kind before replacing it, so at most one confirm, one alert and one
 * chooser callback are outstanding.
 */
package com.ixtavia.nativeapp.ui

import android.net.Uri
import android.webkit.JsResult
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import com.ixtavia.nativeapp.AppState

class NativeWriterChromeClient(
	private val account: String?,
	private val state: AppState,
	private val readPostId: String?,
	private val confirmDialogDelegate: MutableState<Pair<String, JsResult>?>,
	private val alertDialogDelegate: MutableState<Pair<String, JsResult>?>,
	private val chooser: ManagedActivityResultLauncher<Array<String>, List<Uri>>,
	private val fileCallbackDelegate: MutableState<ValueCallback<Array<Uri>>?>,
	private val multipleFilesDelegate: MutableState<Boolean>
) : WebChromeClient() {
	/**
	 * Returning true means the dialog is handled here, and the stored result is later confirmed or
	 * cancelled by whatever reads confirmDialogDelegate.
	 */
	override fun onJsConfirm(webView: WebView, pageUrl: String, message: String, result: JsResult): Boolean {
		if (!matchingAccount(account, state, readPostId) || account == null) {
			result.cancel()
			return true
		}
		var confirmDialog by confirmDialogDelegate
		// An earlier confirm that is still pending is cancelled, so its script resumes before the
		// new one takes its place.
		confirmDialog?.second?.cancel()
		confirmDialog = message to result
		return true
	}
	override fun onJsAlert(webView: WebView, pageUrl: String, message: String, result: JsResult): Boolean {
		if (!matchingAccount(account, state, readPostId) || account == null) {
			result.cancel()
			return true
		}
		var alertDialog by alertDialogDelegate
		// Follows the same replace-after-cancel rule as onJsConfirm.
		alertDialog?.second?.cancel()
		alertDialog = message to result
		return true
	}
	override fun onShowFileChooser(
		webView: WebView,
		callback: ValueCallback<Array<Uri>>,
		params: FileChooserParams
	): Boolean {
		// Anonymous, null or mismatched accounts get no chooser and an immediate null answer.
		if (!matchingAccount(account, state, readPostId) || account == null || account == "anonymous") {
			callback.onReceiveValue(null)
			return true
		}
		var fileCallback by fileCallbackDelegate
		// An earlier chooser callback that is still waiting is answered with null first, because
		// WebView expects each callback to receive one value.
		fileCallback?.onReceiveValue(null)
		fileCallback = callback
		// Set to true only for MODE_OPEN_MULTIPLE and stored for whatever handles the chooser
		// result.
		multipleFilesDelegate.value =
			params.mode == FileChooserParams.MODE_OPEN_MULTIPLE
		// Only MIME-type entries are passed on; anything is accepted when none remain
		val mimeTypes = params.acceptTypes
			.filter { it.contains('/') }
			.toTypedArray()
			.ifEmpty { arrayOf("*/*") }
		chooser.launch(mimeTypes)
		return true
	}
}
