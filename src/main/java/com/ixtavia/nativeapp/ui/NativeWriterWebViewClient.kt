/*
 * Tracks page-load state and routes main-frame navigations for a WebView that shows either a post
 * reader or the writer editor. Page completion and main-frame failures update the shared loading
 * and failed flags. A main-frame GET is classified by NativeReaderPolicy when readPostId is set
 * and by NativeWriterPolicy otherwise. Each decision either lets WebView load the URL or hands
 * control to one of the callback delegates. The delegates' values are read at call time, so each
 * call uses the lambda held in that state at that moment.
 */
package com.ixtavia.nativeapp.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.ixtavia.nativeapp.AppState
import com.ixtavia.nativeapp.data.NativeReaderPolicy
import com.ixtavia.nativeapp.data.NativeWriterPolicy
import com.ixtavia.nativeapp.data.ReaderNavigation
import com.ixtavia.nativeapp.data.WriterNavigation

class NativeWriterWebViewClient(
	private val loadingDelegate: MutableState<Boolean>,
	private val failedDelegate: MutableState<Boolean>,
	private val account: String?,
	private val readPostId: String?,
	private val state: AppState,
	private val cancelDelegate: State<() -> Unit>,
	private val publishedDelegate: State<(String) -> Unit>,
	private val signInDelegate: State<() -> Unit>,
	private val openLessonDelegate: State<(String) -> Unit>,
	private val openProfileDelegate: State<(String) -> Unit>,
	private val openPostDelegate: State<(String) -> Unit>,
	private val context: Context
) : WebViewClient() {
	/**
	 * Clears loading for every finished page, including one that failed, without touching
	 * failedDelegate.
	 */
	override fun onPageFinished(webView: WebView, location: String) {
		loadingDelegate.value = false
	}
	override fun onReceivedError(
		webView: WebView,
		request: WebResourceRequest,
		error: WebResourceError
	) {
		// Errors on subresources such as images are ignored, and only a failed main document marks
		// the page as failed.
		if (!request.isForMainFrame) return
		failedDelegate.value = true
		loadingDelegate.value = false
	}
	override fun onReceivedHttpError(
		webView: WebView,
		request: WebResourceRequest,
		response: WebResourceResponse
	) {
		// A 404 on the main document sets failed, while a 404 on an image, or any status below
		// 400, does not.
		if (!request.isForMainFrame || response.statusCode < 400) return
		failedDelegate.value = true
		loadingDelegate.value = false
	}
	override fun shouldOverrideUrlLoading(webView: WebView, request: WebResourceRequest): Boolean {
		// Returning true stops WebView from loading the URL, so non-main-frame navigations are
		// never loaded here.
		if (!request.isForMainFrame) return true
		// Non-GET requests and a null account are never loaded, and this check lets account be
		// passed as non-null to both policies below.
		if (request.method != "GET" || account == null) {
			return true
		}
		// Every reader branch returns, so the writer policy below is consulted only when
		// readPostId is null.
		if (readPostId != null) {
			when (
				val decision = NativeReaderPolicy.decision(
					url = request.url.toString(),
					origin = state.api.baseUrl,
					account = account,
					currentAccount = state.user?.id,
					postId = readPostId
				)
			) {
				// Only this branch returns false and lets WebView load the URL itself.
				ReaderNavigation.Reader -> return false
				ReaderNavigation.Close -> {
					cancelDelegate.value()
					return true
				}
				ReaderNavigation.Edit -> {
					// Edit passes the current readPostId to the published callback rather than an
					// id taken from the URL.
					publishedDelegate.value(readPostId)
					return true
				}
				ReaderNavigation.SignIn -> {
					signInDelegate.value()
					return true
				}
				is ReaderNavigation.Lesson -> {
					openLessonDelegate.value(decision.id)
					return true
				}
				is ReaderNavigation.Profile -> {
					openProfileDelegate.value(decision.handle)
					return true
				}
				is ReaderNavigation.Post -> {
					openPostDelegate.value(decision.id)
					return true
				}
				is ReaderNavigation.External -> {
					// External links open in another app only when a user gesture triggered them,
					// and runCatching swallows a failing startActivity, for example when no app
					// can handle the URL.
					if (request.hasGesture()) {
						runCatching {
							context.startActivity(
								Intent(Intent.ACTION_VIEW, Uri.parse(decision.url))
							)
						}
					}
					return true
				}
				ReaderNavigation.Blocked -> return true
			}
		}
		return when (
			val decision = NativeWriterPolicy.decision(
				url = request.url.toString(),
				originUrl = state.api.baseUrl,
				account = account,
				userId = state.user?.id
			)
		) {
			WriterNavigation.Editor -> return false
			WriterNavigation.Cancelled -> {
				cancelDelegate.value()
				return true
			}
			is WriterNavigation.Published -> {
				// The id comes from the writer policy's decision, unlike the reader's Edit branch.
				publishedDelegate.value(decision.id)
				return true
			}
			WriterNavigation.Blocked -> return true
		}
	}
}
