/*
 * Hosts a WebView that loads the web writer, or the reader when readPostId is given, for the one
 * account the sheet was opened for. The start URL is built from AppState and the arguments. The
 * WebView is remembered on the values that shape that URL, and its clients receive the shared
 * loading, failure, dialog and file-picker state holders. A launched effect sets or clears the
 * session cookie, waits for CookieManager to finish, and only then loads the page. A second effect
 * blanks the page when the signed-in user changes, and Compose dialogs answer the page's
 * JavaScript confirm and alert calls.
 */
package com.ixtavia.nativeapp.ui

import android.annotation.SuppressLint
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
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import com.ixtavia.nativeapp.AppState
import com.ixtavia.nativeapp.data.localePathPrefix
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

@SuppressLint("SetJavaScriptEnabled")
@Composable
fun NativeWriterWebView(
    state: AppState,
    editPostId: String?,
    onCancel: () -> Unit,
    onPublished: (String) -> Unit,
    readPostId: String? = null,
    onSignIn: () -> Unit = {},
    language: String? = null,
    kind: String = "post",
    onOpenLesson: (String) -> Unit = {},
    onOpenProfile: (String) -> Unit = {},
    onOpenPost: (String) -> Unit = {},
) {
    val locale = state.locale
    val context = LocalContext.current
    // The user id, or "anonymous" for a reader with no user, or null for a writer with no user. It
    // is remembered only on the post ids, so it keeps the account seen at open time even after
    // state.user changes; matchingAccount compares against this value.
    val accountId = remember(editPostId, readPostId) {
        state.user?.id ?: if (readPostId != null) "anonymous" else null
    }
    // The MutableState object itself is handed to the WebView client so it can update the flag,
    // while the delegate below reads it here.
    val loading = remember { mutableStateOf(true) }
    var isLoading by loading
    val failed = remember { mutableStateOf(false) }
    var didFail by failed
    // Each increment restarts the load effect, which is keyed on this token.
    var retryToken by remember { mutableIntStateOf(0) }
    // The message and pending JsResult of a page confirm(); a non-null value shows the dialog
    // below.
    val confirmDialog = remember { mutableStateOf<Pair<String, JsResult>?>(null) }
    var activeJsConfirm by confirmDialog
    val alertDialog = remember { mutableStateOf<Pair<String, JsResult>?>(null) }
    var activeJsAlert by alertDialog
    // Latest callbacks, read by the WebView clients without recreating the WebView.
    val currentOnCancel = rememberUpdatedState(onCancel)
    val currentOnPublished = rememberUpdatedState(onPublished)
    val currentOnSignIn = rememberUpdatedState(onSignIn)
    val currentOnOpenLesson = rememberUpdatedState(onOpenLesson)
    val currentOnOpenProfile = rememberUpdatedState(onOpenProfile)
    val currentOnOpenPost = rememberUpdatedState(onOpenPost)
    // Bridges the web's <input type="file"> to the Android document picker. The callback is stored here;
    // the launcher below resolves it once the user picks documents (or cancels).
    val fileCallback = remember { mutableStateOf<ValueCallback<Array<Uri>>?>(null) }
    var pendingFileCallback by fileCallback
    val multipleFiles = remember { mutableStateOf(false) }
    val pendingAllowsMultiple by multipleFiles
    fun matchingAccount() = matchingAccount(accountId, state, readPostId)
    val filePickerLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { selected ->
        // Only content:// documents are handed to the page.
        val uris = selected.filter { it.scheme == "content" }
        pendingFileCallback?.let { callback ->
            val values = (if (pendingAllowsMultiple) uris else uris.take(1)).toTypedArray()
            // An empty selection, including a cancelled picker, is reported as null rather than an
            // empty array.
            callback.onReceiveValue(if (values.isEmpty()) null else values)
        }
        // Cleared after every result, so each stored callback is answered at most once.
        pendingFileCallback = null
    }

    // Any kind other than "article" falls back to "post".
    val newKind = if (kind == "article") "article" else "post"
    val root = Uri.parse(state.api.baseUrl)
    val path = localePathPrefix(locale) + if (readPostId != null) "/client/read" else "/client/write"
    val builder = root.buildUpon()
        .path(path)
        .appendQueryParameter("locale", locale)
        .appendQueryParameter("nativeTheme", state.themeMode)
        .appendQueryParameter("accountId", accountId)
    // The writer gets kind; edit, post and language are added only when present.
    if (readPostId == null) builder.appendQueryParameter("kind", newKind)
    if (editPostId != null) builder.appendQueryParameter("edit", editPostId)
    if (readPostId != null) builder.appendQueryParameter("post", readPostId)
    language?.let { builder.appendQueryParameter("language", it) }
    val startUrl = builder.build().toString()
    val themeMode = state.themeMode

    // A change to any key builds a new WebView, and the load effect then runs again for it.
    val webView = remember(accountId, editPostId, readPostId, language, newKind, locale, themeMode) {
        WebView(context).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            // The page cannot read local files or content providers, mix in http content, open
            // windows, or use geolocation.
            settings.allowFileAccess = false
            settings.allowContentAccess = false
            settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            settings.javaScriptCanOpenWindowsAutomatically = false
            settings.setSupportMultipleWindows(false)
            settings.setGeolocationEnabled(false)
            settings.mediaPlaybackRequiresUserGesture = true
            settings.userAgentString = "${settings.userAgentString} IxtaViaAndroid/0.7.0"
            CookieManager.getInstance().setAcceptThirdPartyCookies(this, false)
            webChromeClient = NativeWriterChromeClient(
                accountId, state, readPostId, confirmDialog, alertDialog, filePickerLauncher, fileCallback, multipleFiles,
            )
            webViewClient = NativeWriterWebViewClient(
                loading, failed, accountId, readPostId, state, currentOnCancel, currentOnPublished, currentOnSignIn,
                currentOnOpenLesson, currentOnOpenProfile, currentOnOpenPost, context,
            )
        }
    }
    // Lets the page confirm leaving the editor; otherwise the sheet closes directly.
    fun requestClose() {
        // The close event goes to the page only in the writer, after a load that did not fail, and
        // while the account still matches. In every other case the sheet closes at once.
        if (readPostId == null && !isLoading && !didFail && matchingAccount()) {
            webView.evaluateJavascript("window.dispatchEvent(new Event('ixtavia:native-writer-close'));", null)
            return
        }
        currentOnCancel.value()
    }
    BackHandler { requestClose() }

    // Runs for each new WebView and each retry.
    LaunchedEffect(webView, retryToken) {
        isLoading = true
        didFail = false
        val liveToken = state.api.cookies.sessionToken()
        // Fails without loading when there is no account, when a named account has no session
        // token, or when the user has changed since opening.
        if (accountId == null ||
            (accountId != "anonymous" && liveToken == null) ||
            !matchingAccount()
        ) {
            didFail = true
            isLoading = false
            return@LaunchedEffect
        }
        // The Secure attribute is added only when the base URL is https.
        val secure = if (root.scheme == "https") "; Secure" else ""
        // Suspends until CookieManager reports the cookie is written, so the page request carries
        // the right session.
        suspendCancellableCoroutine { continuation ->
            CookieManager.getInstance().setCookie(
                state.api.baseUrl,
                if (accountId == "anonymous") "axiom_session=; Max-Age=0; Path=/; HttpOnly; SameSite=Lax$secure"
                else "axiom_session=$liveToken; Path=/; HttpOnly; SameSite=Lax$secure",
            ) { continuation.resume(Unit) }
        }
        // Checked again because the user may change while the cookie write is pending.
        if (matchingAccount()) webView.loadUrl(startUrl)
    }
    // Once the signed-in account changes, the page must not keep showing the previous account's content.
    // The writer sheet closes when the account changes, while the reader stays open on the blank
    // page.
    LaunchedEffect(state.user?.id) {
        // On the first run the account matches, so nothing happens.
        if (!matchingAccount()) {
            webView.stopLoading()
            webView.loadUrl("about:blank")
            if (readPostId == null) currentOnCancel.value()
        }
    }
    DisposableEffect(webView) {
        NativeWriterWebViewDisposable(webView, fileCallback, confirmDialog, alertDialog)
    }

    Column(Modifier.fillMaxSize()) {
        // The native bar shows only in the writer while loading or after a failure. The title
        // checks language first, then edit, then article, so an edit opened with a language shows
        // "Add language version".
        if (readPostId == null && (isLoading || didFail)) AxTopBar(
            title = when {
                language != null -> tr(locale, "Add language version", "增加语言版本", "Añadir idioma")
                editPostId != null -> tr(locale, "Edit publication", "编辑内容", "Editar publicación")
                newKind == "article" -> tr(locale, "Write an article", "写长文", "Escribir artículo")
                else -> tr(locale, "Write a post", "写帖子", "Escribir publicación")
            },
            backLabel = tr(locale, "Close", "关闭", "Cerrar"), onBack = { requestClose() },
        )
        Box(Modifier.fillMaxSize()) {
            // Keyed on the view, so a rebuilt WebView replaces the destroyed one on screen.
            key(webView) { AndroidView(modifier = Modifier.fillMaxSize(), factory = { webView }) }
            if (isLoading) LinearProgressIndicator(Modifier.fillMaxWidth(), color = axThemeColors.gold)
            // Covers the WebView with an opaque surface, so the failure message hides whatever the
            // view last drew.
            if (didFail) Surface(Modifier.fillMaxSize(), color = axThemeColors.canvas) {
                FailureMessage(
                    if (readPostId != null) tr(locale, "This publication could not load. Check your connection and retry.", "帖子暂时无法读取，请联网后重试。", "No se pudo cargar la publicación. Revisa tu conexión e inténtalo de nuevo.")
                    else tr(locale, "The editor needs a connection. Retry when online; saved drafts are retained.", "编辑器需要联网。请连接后重试；已保存的草稿会保留。", "El editor requiere conexión. Reintenta al conectarte; los borradores se conservan."),
                    stringsFor(locale).retry,
                ) { retryToken++ }
            }
        }
    }
    // Confirming passes confirm to the page only if the account still matches, and cancels
    // otherwise. Every path clears the state, so each JsResult is answered once.
    activeJsConfirm?.let { (message, result) ->
        AlertDialog(
            onDismissRequest = { result.cancel(); activeJsConfirm = null },
            confirmButton = { TextButton({ if (matchingAccount()) result.confirm() else result.cancel(); activeJsConfirm = null }) { Text(tr(locale, "Continue", "继续", "Continuar")) } },
            dismissButton = { TextButton({ result.cancel(); activeJsConfirm = null }) { Text(stringsFor(locale).cancel) } },
            text = { Text(message) },
        )
    }
    // An alert has no refusal, so both the button and dismissing the dialog confirm it.
    activeJsAlert?.let { (message, result) ->
        AlertDialog(
            onDismissRequest = { result.confirm(); activeJsAlert = null },
            confirmButton = { TextButton({ result.confirm(); activeJsAlert = null }) { Text(tr(locale, "OK", "确定", "Aceptar")) } },
            text = { Text(message) },
        )
    }
}

/** The sheet belongs to the account it was opened for; readers without a user use the anonymous account. */
internal fun matchingAccount(account: String?, state: AppState, readPostId: String?) =
    account == (state.user?.id ?: if (readPostId != null) "anonymous" else null)
