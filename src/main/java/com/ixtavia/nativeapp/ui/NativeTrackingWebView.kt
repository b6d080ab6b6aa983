/*
 * Shows the knowledge-tracking web page inside a restricted WebView that is tied to the account id
 * captured on first composition. The page URL is built from the API base, locale, path and theme.
 * The load effect installs the session cookie and then loads the page, and it runs again on retry
 * or whenever the WebView is rebuilt. File picks, exports, downloads, JS confirmations and back
 * navigation first check `matching`, so a logout, an account switch or disabled tracking stops
 * them. Loading, failure and export-failure flags are shared State objects that the WebView
 * clients write and that drive the progress bar, failure overlay and error text.
 */
package com.ixtavia.nativeapp.ui

import android.net.Uri
import android.webkit.CookieManager
import android.webkit.JsResult
import android.webkit.ValueCallback
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.ixtavia.nativeapp.AppState
import com.ixtavia.nativeapp.data.NativeTrackingPolicy
import com.ixtavia.nativeapp.data.TrackingNavigation
import com.ixtavia.nativeapp.data.localePathPrefix
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

// The page may only act for the account it was opened with, while tracking stays enabled.
internal fun matching(accountId: String?, state: AppState) = accountId != null && state.user?.id == accountId && state.trackingEnabled

@Composable
fun NativeTrackingWebView(
    state: AppState,
    path: String,
    onClose: () -> Unit,
    onOpenLesson: (String) -> Unit,
) {
    val context = LocalContext.current
    // This is captured once and never updated, so a later change to `state.user` is compared
    // against this id rather than followed.
    val accountId = remember { state.user?.id }
    val scope = rememberCoroutineScope()
    val locale = state.locale
    // These flags are kept as State objects rather than only delegates, so the web client and
    // `exportProgress` can write the same values the UI reads.
    val loadingState = remember { mutableStateOf(true) }
    var loading by loadingState
    val failedState = remember { mutableStateOf(false) }
    var failed by failedState
    var retryCount by remember { mutableIntStateOf(0) }
    val exportFailedState = remember { mutableStateOf(false) }
    var exportFailed by exportFailedState
    // Holds the message and the pending JsResult handed to `TrackingChromeClient`; every path that
    // clears it must confirm or cancel the result first.
    val jsDialog = remember { mutableStateOf<Pair<String, JsResult>?>(null) }
    // The long-lived WebView clients and BackHandler read these holders, so they call the newest
    // lambdas rather than the ones captured when the WebView was built.
    val closeState = rememberUpdatedState(onClose)
    val openLessonState = rememberUpdatedState(onOpenLesson)

    val fileCallback = remember { mutableStateOf<ValueCallback<Array<Uri>>?>(null) }
    val allowMultipleState = remember { mutableStateOf(false) }
    var allowMultiple by allowMultipleState
    val filePickLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        val safeUris = if (matching(accountId, state)) uris.filter { it.scheme == "content" } else emptyList()
        // `takeIf` turns an empty result into null, which the callback receives as no selection;
        // the callback is cleared afterwards so it is answered only once.
        fileCallback.value?.onReceiveValue((if (allowMultiple) safeUris else safeUris.take(1)).toTypedArray().takeIf { it.isNotEmpty() })
        fileCallback.value = null
    }
    val exportLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/json")
    ) { uri ->
        if (uri != null && uri.scheme == "content" && matching(accountId, state)) scope.launch {
            exportProgress(state, accountId, context, uri, exportFailedState)
        }
    }

    val root = Uri.parse(state.api.baseUrl)
    // `path()` replaces any path in the base URL; an empty `path` ends the URL at
    // `/client/tracking`, while "x" gives `/client/tracking/x`.
    val url = root.buildUpon()
        .path("${localePathPrefix(locale)}/client/tracking${if (path.isEmpty()) "" else "/$path"}")
        .appendQueryParameter("accountId", accountId)
        .appendQueryParameter("locale", locale)
        .appendQueryParameter("nativeTheme", state.themeMode)
        .build().toString()

    val themeMode = state.themeMode
    // A change of locale, theme or path builds a new WebView, which restarts the load effect and
    // disposes of the old instance.
    val webView = remember(locale, themeMode, path) {
        WebView(context).apply {
            // The settings enable JavaScript and DOM storage and turn off file and content access,
            // mixed content, pop-up windows and geolocation.
            settings.apply {
                javaScriptEnabled = true
                domStorageEnabled = true
                allowFileAccess = false
                allowContentAccess = false
                mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
                javaScriptCanOpenWindowsAutomatically = false
                setSupportMultipleWindows(false)
                setGeolocationEnabled(false)
                mediaPlaybackRequiresUserGesture = true
                userAgentString = "$userAgentString IxtaViaAndroid/0.7.0"
            }
            CookieManager.getInstance().setAcceptThirdPartyCookies(this, false)
            webChromeClient = TrackingChromeClient(accountId, state, jsDialog, filePickLauncher, fileCallback, allowMultipleState)
            webViewClient = NativeTrackingWebViewClient(
                loadingState, failedState, accountId, state, exportLauncher, closeState, exportFailedState, openLessonState,
                context, ::matching,
            )
            // A download starts the export picker only when the policy classifies its URL as an
            // export for this account; every other download is ignored.
            setDownloadListener { downloadUrl, _, _, _, _ ->
                if (accountId != null && matching(accountId, state)) {
                    if (NativeTrackingPolicy.decision(downloadUrl, state.api.baseUrl, accountId, state.user?.id) == TrackingNavigation.Export) {
                        exportLauncher.launch("IxtaVia-knowledge.json")
                    }
                }
            }
        }
    }

    // Back moves through the page history only while the account matches; otherwise, or with no
    // history left, it closes the screen.
    BackHandler { if (matching(accountId, state) && webView.canGoBack()) webView.goBack() else closeState.value() }

    LaunchedEffect(webView, retryCount) {
        // Each run starts from a clean state, so a retry after a failure shows the progress bar
        // again.
        loading = true; failed = false
        val token = state.api.cookies.sessionToken()
        // A missing session, or a token that is not exactly 64 lowercase hex characters, ends the
        // load as a failure before any cookie is set.
        if (!matching(accountId, state) || token == null || !Regex("^[a-f0-9]{64}$").matches(token)) {
            failed = true
            loading = false
            return@LaunchedEffect
        }
        if (NativeTrackingPolicy.decision(url, state.api.baseUrl, accountId!!, state.user?.id) != TrackingNavigation.Page) {
            failed = true
            loading = false
            return@LaunchedEffect
        }
        // Waits for the cookie write to finish so that the first page request carries the session;
        // the Secure flag is added only for an https base.
        suspendCancellableCoroutine { continuation ->
            CookieManager.getInstance().setCookie(
                state.api.baseUrl,
                "axiom_session=$token; Path=/; HttpOnly; SameSite=Lax${if (root.scheme == "https") "; Secure" else ""}",
            ) { continuation.resume(Unit) }
        }
        // The account is checked again because it may have changed while the coroutine was
        // suspended.
        if (matching(accountId, state)) {
            CookieManager.getInstance().flush()
            webView.loadUrl(url)
        }
    }

    // When the user or the tracking flag changes away from the captured account, the page is
    // blanked and the failure overlay takes its place.
    LaunchedEffect(state.user?.id, state.trackingEnabled) {
        if (!matching(accountId, state)) {
            webView.stopLoading()
            webView.loadUrl("about:blank")
            failed = true
            loading = false
        }
    }

    DisposableEffect(webView) {
        onDispose {
            // Pending file and JS callbacks are answered before `destroy` so that the WebView is
            // not left waiting on them.
            fileCallback.value?.onReceiveValue(null)
            fileCallback.value = null
            jsDialog.value?.second?.cancel()
            jsDialog.value = null
            webView.stopLoading(); webView.destroy()
        }
    }

    Column(Modifier.fillMaxSize()) {
        // The top bar appears only on failure, giving a way back while no page is shown.
        if (failed) AxTopBar(
            tr(locale, "Knowledge tracking", "\u77e5\u8bc6\u8ffd\u8e2a", "Seguimiento de conocimiento"),
            backLabel = stringsFor(locale).back,
            onBack = { closeState.value() },
        )
        if (exportFailed) Text(
            tr(locale, "Export failed. Please retry.", "\u5bfc\u51fa\u5931\u8d25\uff0c\u8bf7\u91cd\u8bd5\u3002", "Error al exportar. Int\u00e9ntalo de nuevo."),
            modifier = Modifier.padding(12.dp),
            color = axThemeColors.danger,
        )
        Box(Modifier.fillMaxSize()) {
            key(webView) { AndroidView({ webView }, Modifier.fillMaxSize()) }
            if (loading) LinearProgressIndicator(Modifier.fillMaxWidth(), color = axThemeColors.gold)
            if (failed) Surface(Modifier.fillMaxSize(), color = axThemeColors.canvas) {
                FailureMessage(
                    tr(
                        locale,
                        "Knowledge tracking could not connect. Check your session and retry when online.",
                        "\u77e5\u8bc6\u8ffd\u8e2a\u6682\u65f6\u65e0\u6cd5\u8fde\u63a5\u3002\u8bf7\u68c0\u67e5\u767b\u5f55\u72b6\u6001\u5e76\u8054\u7f51\u540e\u91cd\u8bd5\u3002",
                        "No se pudo conectar el seguimiento de conocimiento. Revisa tu sesi\u00f3n y conexi\u00f3n.",
                    ),
                    stringsFor(locale).retry,
                    { retryCount++ },
                )
            }
        }
    }
    // Confirm succeeds only while the account matches, and otherwise cancels; every button and
    // dismissal clears the dialog after answering the result.
    jsDialog.value?.let { (message, result) ->
        AlertDialog(onDismissRequest = { result.cancel(); jsDialog.value = null },
            text = { Text(message) },
            confirmButton = { TextButton(onClick = { if (matching(accountId, state)) result.confirm() else result.cancel(); jsDialog.value = null }) { Text(tr(locale, "Continue", "\u7ee7\u7eed", "Continuar")) } },
            dismissButton = { TextButton(onClick = { result.cancel(); jsDialog.value = null }) { Text(stringsFor(locale).cancel) } })
    }
}
