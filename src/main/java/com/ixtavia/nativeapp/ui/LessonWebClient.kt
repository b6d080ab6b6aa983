/*
 * Drives a lesson WebView's loading in two modes. Online, it injects the native lesson style
 * script once a page shows, switches to the bundled copy when the main frame cannot load, and
 * sends each navigation to the WebView, the sign-in or tracking callbacks, or an external app.
 * Offline, it answers every request from the offline manifest, returns an empty 404 for anything
 * it cannot serve, and keeps navigation inside that manifest. It reports loading, failure, mode
 * switches and online pages back to its caller through the MutableState fields.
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
import com.ixtavia.nativeapp.data.Course
import com.ixtavia.nativeapp.data.NativeLessonNavigationPolicy
import com.ixtavia.nativeapp.data.NativeTrackingPolicy
import com.ixtavia.nativeapp.data.OfflineManifest

import java.io.ByteArrayInputStream

/**
 * Callbacks are held as State and read each time they are called, so the lambda that runs is the
 * current value.
 */
class LessonWebClient internal constructor(
    private val offlineMode: Boolean,
    private val loading: MutableState<Boolean>,
    private val bundled: Boolean,
    private val useOffline: MutableState<Boolean>,
    private val failed: MutableState<Boolean>,
    private val state: AppState,
    private val courseId: String,
    private val locale: String,
    private val account: String?,
    private val leaveLesson: State<() -> Unit>,
    private val openCourse: State<(Course) -> Unit>,
    private val onlinePage: MutableState<Uri?>,
    private val context: Context,
    private val openTracking: State<(String) -> Unit>,
    private val onSignIn: State<() -> Unit>,
) : WebViewClient() {
    override fun onPageCommitVisible(view: WebView, url: String) {
        // Hide the loading indicator as soon as the committed document can
        // become visible.
        loading.value = false
        // Online pages get the style script when they commit and again when they finish; offline
        // pages are left as served.
        if (!offlineMode) view.evaluateJavascript(NativeLessonStyle.script, null)
    }

    override fun onPageFinished(view: WebView, url: String) {
        loading.value = false
        if (!offlineMode) view.evaluateJavascript(NativeLessonStyle.script, null)
    }
    override fun onReceivedError(
        view: WebView,
        request: WebResourceRequest,
        error: WebResourceError,
    ) {
        if (request.isForMainFrame) {
            // A failed main frame switches to the bundled offline copy only when online and
            // bundled content exists, leaving loading untouched; otherwise, and always offline, it
            // is shown as failed. Sub-resource errors are ignored.
            if (!offlineMode && bundled) useOffline.value = true
            else { failed.value = true; loading.value = false }
        }
    }
    override fun onReceivedHttpError(
        view: WebView,
        request: WebResourceRequest,
        errorResponse: WebResourceResponse,
    ) {
        // HTTP errors never trigger the offline fallback: any main-frame status of 400 or more,
        // such as 404, counts as failure.
        if (request.isForMainFrame && errorResponse.statusCode >= 400) {
            failed.value = true
            loading.value = false
        }
    }

    override fun shouldInterceptRequest(
        view: WebView,
        request: WebResourceRequest,
    ): WebResourceResponse? {
        if (!offlineMode) return null
        val offline = state.offline
        // A missing offline store, missing manifest or unmatched entry falls through to the 404
        // below.
        val entry = offline?.manifest?.resolve(
            request.url.toString(), request.method, request.isForMainFrame)
        if (entry != null) {
            try {
                return WebResourceResponse(
                    entry.type,
                    entry.type.takeIf {
                        // A charset is sent only for text types and JSON; for example, text/html
                        // gets utf-8 and image/png gets none.
                        it.startsWith("text/") || it == "application/json"
                    }?.let { "utf-8" },
                    200,
                    "OK",
                    mapOf(
                        "Cache-Control" to "no-store",
                        "X-Content-Type-Options" to "nosniff",
                    ),
                    offline?.open(entry),
                )
            } catch (e: Throwable) {
                // Unreadable entries are answered as not found below.
            }
        }
        // Every request the manifest cannot serve, including those to other hosts, gets an empty
        // 404, so offline mode never fetches from the network.
        return WebResourceResponse(
            "text/plain",
            "utf-8",
            404,
            "Not Found",
            mapOf("Cache-Control" to "no-store"),
            ByteArrayInputStream(ByteArray(0)),
        )
    }

    /**
     * Returning true cancels the navigation; returning false lets the WebView load it.
     */
    override fun shouldOverrideUrlLoading(
        view: WebView,
        request: WebResourceRequest,
    ): Boolean {
        val uri = request.url
        if (offlineMode) {
            // Offline lesson pages must stay offline. Accept native vis/ links
            // only after their canonical URI shape has been verified.
            val offlineHost = OfflineManifest.HOST
            // The encodedPath == path check rejects any path with percent escapes, so /vis/ma%74h
            // is not treated as /vis/math.
            val normalizedOfflineUri =
                uri.scheme == "https" &&
                    uri.host == offlineHost &&
                    uri.userInfo == null &&
                    (uri.port == -1 || uri.port == 443) &&
                    uri.encodedPath == uri.path
            // Matches /vis/<id> with an optional zh/ or es/ prefix; /es/vis/physics gives physics,
            // and /fr/vis/physics gives no match.
            val visPath = Regex("^/(?:(?:zh|es)/)?vis/([a-z0-9_]+)$")
                .matchEntire(uri.path.orEmpty())
            if (request.isForMainFrame && request.method == "GET" &&
                request.hasGesture() && normalizedOfflineUri && visPath != null) {
                val id = visPath.groupValues[1]
                val visualizations = setOf(
                    "math",
                    "physics",
                    "chemistry",
                    "biology",
                    "informatics",
                )
                if (id in visualizations) {
                    leaveLesson.value()
                    return true
                }
                // Another course opens natively if this locale's offline catalog has it, or else
                // at the same path on the online site. A link to the current course falls through
                // to the manifest check.
                if (id != courseId) {
                    val offlineCourse = state.offline?.catalog(locale)
                        ?.firstOrNull { it.id == id }
                    if (offlineCourse != null) {
                        openCourse.value(offlineCourse)
                    } else {
                        onlinePage.value = Uri.parse(
                            "https://lessons.example${uri.path.orEmpty()}",
                        )
                    }
                    return true
                }
            }
            // Manifest pages load in place and are then served by shouldInterceptRequest.
            if (state.offline?.manifest?.resolve(
                    uri.toString(),
                    request.method,
                    request.isForMainFrame,
                ) != null) {
                return false
            }
            // Other tapped http(s) links go to an external app; everything else, including unknown
            // paths on the offline host, is blocked.
            if (request.isForMainFrame && request.hasGesture() &&
                uri.host != offlineHost &&
                uri.scheme in setOf("https", "http") &&
                uri.userInfo == null) {
                try {
                    context.startActivity(Intent(Intent.ACTION_VIEW, uri))
                } catch (e: Throwable) {}
            }
            return true
        }
        // Tracked website paths never load in the WebView. They open tracking only for a tapped
        // GET, and only when this lesson's account is the signed-in user and tracking is on.
        val trackedPath = NativeTrackingPolicy.websitePath(
            uri.toString(),
            state.api.baseUrl,
        )
        if (trackedPath != null) {
            if (
                request.isForMainFrame &&
                request.method == "GET" &&
                request.hasGesture() &&
                account != null &&
                state.user?.id == account &&
                state.trackingEnabled
            ) {
                openTracking.value(trackedPath)
            }
            return true
        }
        val normalizedUri =
            uri.scheme == "https" &&
                uri.host == "lessons.example" &&
                uri.userInfo == null &&
                (uri.port == -1 || uri.port == 443)
        // Sub-frames may load only from the lesson site over https on the default port.
        if (!request.isForMainFrame) return !normalizedUri
        // Sign-in is checked before the lesson-path allowance, so a page that needs native sign-in
        // never loads here.
        if (NativeLessonNavigationPolicy.needsNativeSignIn(
                uri.toString(),
                request.isForMainFrame,
            )
        ) {
            onSignIn.value()
            return true
        }
        if (normalizedUri && NativeLessonNavigationPolicy.isOnlineLessonPath(uri.path.orEmpty())) {
            // Let the WebView load recognized online lesson pages itself.
            return false
        }
        if (request.hasGesture() && uri.userInfo == null &&
            (uri.scheme == "https" || uri.scheme == "http")) {
            // Open other web links in an external app.
            try {
                context.startActivity(Intent(Intent.ACTION_VIEW, uri))
            } catch (e: Throwable) {
                // Ignore links that cannot be opened externally.
            }
        }
        return true
    }
}
