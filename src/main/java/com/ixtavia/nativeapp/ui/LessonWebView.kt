/*
 * Shows a lesson page in a WebView under a toolbar, loading it either from the offline manifest
 * origin or from the API base URL. The `useOffline` flag picks the source and is a key of the
 * loading and failure flags and of the remembered WebView, so switching rebuilds the view and
 * resets both flags. A load effect runs whenever the view, account, URL or `reloadToken` changes;
 * for online loads it writes the session cookie first. A second loop posts reading-time samples
 * every 30 seconds while a loaded offline lesson is resumed and the signed-in user allows activity
 * collection. A confirmation dialog appears whenever `lessonUri` is non-null.
 */
package com.ixtavia.nativeapp.ui

import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebSettings
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.ixtavia.nativeapp.AppState
import com.ixtavia.nativeapp.data.Course
import com.ixtavia.nativeapp.data.OfflineManifest
import com.ixtavia.nativeapp.data.ReadingActivityClock
import java.util.UUID
import kotlin.coroutines.resume
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONObject

/**
 * Expires the lesson session cookie by writing it with an empty value and Max-Age=0, using the
 * same path and flags the load effect uses so the same cookie is overwritten, then flushes so the
 * removal is persisted.
 */
fun clearLessonWebCookie() {
    val manager = CookieManager.getInstance()
    manager.setCookie("https://lessons.example", "axiom_session=; Max-Age=0; Path=/; Secure; HttpOnly; SameSite=Lax")
    manager.flush()
}

/**
 * Elapsed realtime in seconds as a Double, for example 123456 ms gives 123.456. It keeps counting
 * through deep sleep and ignores wall-clock changes, so the difference between two calls is a real
 * elapsed duration.
 */
internal fun now(): Double = SystemClock.elapsedRealtime() / 1000.0

@SuppressLint("SetJavaScriptEnabled")
@Composable
fun LessonWebViewScreen(
    state: AppState,
    courseId: String,
    courseTitle: String,
    allowOffline: Boolean,
    preferOnline: Boolean = false,
    onOpenCourse: (Course) -> Unit,
    onBack: () -> Unit,
    onNeedSignIn: () -> Unit,
    onOpenTracking: (String) -> Unit
) {
    val locale = state.locale
    val strings = stringsFor(locale)
    val colors = axThemeColors
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val untrackedToolId = "lab/chemistry"
    // For this one tool id the screen never marks the course opened, never offers offline, and
    // hides the bookmark, completion and test controls; reading tracking is also off.
    val isUntrackedTool = courseId == untrackedToolId
    // All three conditions must hold; a null offline manifest makes the safe-call comparison false
    // instead of throwing.
    val offlineAvailable = !isUntrackedTool && allowOffline && state.offline?.contains(courseId, locale) == true
    // Starts offline only for the "en" and "zh" locales, even when a copy exists; for example, an
    // available copy with locale "es" opens online, though the pill can still switch it. The keys
    // leave out `offlineAvailable`, so the start choice is kept until the course, locale or
    // `preferOnline` changes.
    val useOffline = remember(courseId, locale, preferOnline) {
        mutableStateOf(offlineAvailable && !preferOnline && setOf("en", "zh").contains(locale))
    }
    // Keyed on the source, so every switch between offline and online starts with loading true and
    // failure false.
    val failure = remember(courseId, locale, useOffline.value) { mutableStateOf(false) }
    val isLoading = remember(courseId, locale, useOffline.value) { mutableStateOf(true) }
    // Refresh and retry both increment this; its only use is as a key of the load effect, which
    // reloads the same WebView.
    var reloadToken by remember { mutableIntStateOf(0) }
    // The updated-state wrappers let the long-lived WebView client and click lambdas always call
    // the newest callbacks without rebuilding the view.
    val updatedSignIn = rememberUpdatedState(onNeedSignIn)
    val updatedTracking = rememberUpdatedState(onOpenTracking)
    val updatedBack = rememberUpdatedState(onBack)
    val updatedOpenCourse = rememberUpdatedState(onOpenCourse)
    val userId = state.user?.id
    val record = state.learningRecords[courseId]
    val bookmarked = record?.bookmarked == true
    val completed = record?.completed == true

    // Keyed on the account too, so signing in as another user marks the course opened again.
    LaunchedEffect(courseId, userId) {
        if (!isUntrackedTool) state.markCourseOpened(courseId)
    }

    val collectActivity = state.personalization.collectActivity
    // A new clock for each course, account and collection setting; replacing it disposes the old
    // one through the `DisposableEffect` below.
    val readingClock = remember(courseId, userId, collectActivity) { ReadingActivityClock() }
    val lifecycle = (context as? LifecycleOwner)?.lifecycle
    // If the context is not a `LifecycleOwner`, this stays false, which keeps reading tracking
    // off.
    val lessonResumed = remember {
        mutableStateOf(lifecycle?.currentState?.isAtLeast(Lifecycle.State.RESUMED) == true)
    }

    DisposableEffect(lifecycle) {
        // The observer ignores the event itself and re-reads the current state, so any transition
        // leaves the flag matching the lifecycle.
        val observer = LifecycleEventObserver { _, _ ->
            lessonResumed.value = lifecycle?.currentState?.isAtLeast(Lifecycle.State.RESUMED) == true
        }
        lifecycle?.addObserver(observer)
        onDispose { lifecycle?.removeObserver(observer) }
    }

    // Only offline lessons that have loaded without failure are tracked, and only while resumed,
    // signed in and with personalization ready and activity collection on.
    val shouldTrackReading = !isUntrackedTool && useOffline.value && !isLoading.value && !failure.value && lessonResumed.value &&
        userId != null && state.personalizationReady && state.personalization.collectActivity
    // Remembered per clock, so the lambda always targets the current clock; the updated-state
    // wrapper below lets a WebView built earlier reach it.
    val interactReadingActivity = remember(readingClock) { { readingClock.interact(now()) } }
    val updatedInteract = rememberUpdatedState(interactReadingActivity)

    // Restarts whenever tracking turns on or off, and `setActive` runs before the early return so
    // the clock records both transitions with their times.
    LaunchedEffect(readingClock, shouldTrackReading) {
        readingClock.setActive(shouldTrackReading, now())
        if (!shouldTrackReading) return@LaunchedEffect
        val accountId = userId ?: return@LaunchedEffect
        while (isActive) {
            delay(30_000L)
            // The captured `userId` can be stale until recomposition, so the live user and setting
            // are rechecked after each wait and the loop stops on any change.
            if (state.user?.id != accountId || !state.personalization.collectActivity) break
            // A null sample means nothing to report, and that round is skipped.
            val sample = readingClock.sample(now()) ?: continue
            // `runCatching` absorbs request errors so one failed post does not end the loop; that
            // sample is not sent again here.
            runCatching {
                val body = JSONObject()
                    .put("id", UUID.randomUUID().toString())
                    .put("courseId", courseId)
                    .put("seconds", sample.seconds)
                    .put("visit", sample.visit)
                state.api.accountRequest(accountId, "/api/account/activity", "POST", body)
            }
        }
    }

    DisposableEffect(readingClock) {
        ReadingActivityDisposable(readingClock)
    }

    // Holds an outside link waiting for confirmation; while it is non-null, the dialog at the
    // bottom is shown.
    val lessonUri = remember { mutableStateOf<Uri?>(null) }
    val canvasArgb = colors.canvas.toArgb()
    val baseUrl = state.api.baseUrl
    // Offline uses the manifest origin plus that lesson's local path; online uses the API base URL
    // plus the online path for the same course and locale.
    val lessonBase = if (useOffline.value) {
        OfflineManifest.ORIGIN + OfflineManifest.lessonPath(courseId, locale)
    } else {
        baseUrl + OfflineManifest.onlineLessonPath(courseId, locale)
    }
    // Lesson preferences and the theme mode are serialized to JSON and percent-encoded into one
    // query parameter, so JSON characters cannot break the query. The URL is a load-effect key, so
    // changing preferences or theme reloads the page.
    val lessonUrl = lessonBase + "?clientPreferences=" + Uri.encode(state.lessonPreferences.json(state.themeMode).toString())

    Column(Modifier.fillMaxSize().background(colors.canvas)) {
        Row(
            Modifier.fillMaxWidth().height(52.dp).padding(start = 4.dp, end = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(2.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconButton(onClick = onBack, Modifier.size(40.dp)) { Icon(Icons.AutoMirrored.Filled.ArrowBack, strings.back, tint = colors.ink) }
            Text(
                courseTitle,
                Modifier.weight(1f),
                style = MaterialTheme.typography.titleMedium.copy(fontSize = 15.sp),
                color = colors.ink,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // The pill is clickable only when an offline copy exists; otherwise it just shows the
            // current source. Toggling it changes the WebView's remember key, so a new view is
            // built and loaded.
            Surface(
                Modifier
                    .clip(RoundedCornerShape(999.dp))
                    .then(
                        if (offlineAvailable) Modifier.clickable(role = Role.Button) { useOffline.value = !useOffline.value }
                        else Modifier
                    ),
                shape = RoundedCornerShape(999.dp),
                color = if (useOffline.value) colors.okSoft else colors.tray,
                border = BorderStroke(1.dp, if (useOffline.value) colors.ok.copy(alpha = 0.35f) else colors.line)
            ) {
                Text(
                    if (useOffline.value) {
                        tr(locale, "Offline", "本机", "Offline")
                    } else {
                        tr(locale, "Online", "在线", "Online")
                    },
                    Modifier.padding(horizontal = 8.dp, vertical = 3.dp),
                    style = MaterialTheme.typography.labelMedium.copy(fontSize = 11.sp),
                    color = if (useOffline.value) colors.ok else colors.muted
                )
            }
            if (!isUntrackedTool) {
                // Launched in the composition scope, so a toggle still running is cancelled if
                // this screen leaves composition.
                IconButton(onClick = {
                    scope.launch { runBookmarkToggle(state, courseId) }
                }, Modifier.size(36.dp)) {
                    Icon(
                        AppSymbols.bookmark,
                        strings.bookmark,
                        tint = if (bookmarked) colors.gold else colors.muted,
                        modifier = Modifier.size(17.dp)
                    )
                }
                IconButton(onClick = {
                    scope.launch { runCompletionToggle(state, courseId) }
                }, Modifier.size(36.dp)) {
                    Icon(
                        AppSymbols.checkCircle,
                        if (completed) strings.removeComplete else strings.markComplete,
                        tint = if (completed) colors.ok else colors.muted,
                        modifier = Modifier.size(17.dp)
                    )
                }
            }
            if (state.trackingEnabled && !isUntrackedTool) {
                Surface(
                    Modifier.clip(RoundedCornerShape(999.dp)).clickable(role = Role.Button) {
                        // Goes through the updated-state wrapper, so the newest tracking callback
                        // receives the "lesson/" prefixed course id.
                        updatedTracking.value("lesson/$courseId")
                    },
                    shape = RoundedCornerShape(999.dp),
                    color = colors.goldSoft
                ) {
                    Text(
                        tr(locale, "Test", "测试", "Test"),
                        Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
                        style = MaterialTheme.typography.labelMedium.copy(fontSize = 11.sp),
                        color = colors.gold
                    )
                }
            }
            // Bumping the token reruns the load effect without rebuilding the WebView.
            IconButton(onClick = { reloadToken++ }, Modifier.size(36.dp)) { Icon(Icons.Filled.Refresh, strings.refresh, tint = colors.muted, modifier = Modifier.size(17.dp)) }
        }
        HorizontalDivider(color = colors.line)
        // The WebView is rebuilt only when the lesson, locale, source or account changes.
        val webView = remember(courseId, locale, useOffline.value, userId) {
            // The source is read once here, so this view's network blocking and client stay fixed
            // for its whole life; switching source makes a new view.
            val offline = useOffline.value
            // Touches and key presses count as reading activity.
            ReadingWebView(context, updatedInteract).apply {
                setBackgroundColor(canvasArgb)
                layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                settings.javaScriptEnabled = true
                settings.domStorageEnabled = true
                // File and content URLs, mixed content, geolocation, script-opened windows and
                // media playback without a gesture are all refused.
                settings.allowFileAccess = false
                settings.allowContentAccess = false
                // Offline lessons must not reach the network.
                settings.blockNetworkLoads = offline
                settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
                settings.mediaPlaybackRequiresUserGesture = true
                settings.setGeolocationEnabled(false)
                settings.javaScriptCanOpenWindowsAutomatically = false
                // Appends an app marker to the default user agent so requests from this view can
                // be told apart.
                settings.userAgentString = settings.userAgentString + " LessonAppAndroid/0.7.0"
                // Third-party cookies are refused for this view only.
                CookieManager.getInstance().setAcceptThirdPartyCookies(this, false)
                // The client gets the same state holders this screen reads, so values it writes
                // show up in the progress bar, failure overlay, source pill and link dialog.
                webViewClient = LessonWebClient(
                    offline, isLoading, offlineAvailable, useOffline, failure, state, courseId, locale, userId,
                    updatedBack, updatedOpenCourse, lessonUri, context, updatedTracking, updatedSignIn,
                )
            }
        }

        LaunchedEffect(webView, userId, lessonUrl, reloadToken) {
            // Reset before every load so a retry or reload clears the previous outcome.
            failure.value = false
            isLoading.value = true
            // One course id is drawn with a software layer; every other lesson explicitly gets
            // `LAYER_TYPE_NONE`.
            webView.setLayerType(if (courseId == "derivative_curve") View.LAYER_TYPE_SOFTWARE else View.LAYER_TYPE_NONE, null)
            if (useOffline.value) webView.loadUrl(lessonUrl)
            else {
                // With no token, the expiring form is written, so a signed-out load never carries
                // an earlier account's session.
                val token = state.api.cookies.sessionToken()
                val cookieHeader = if (token != null) "axiom_session=$token; Path=/; Secure; HttpOnly; SameSite=Lax" else "axiom_session=; Max-Age=0; Path=/; Secure; HttpOnly; SameSite=Lax"
                // Suspends until `setCookie` reports completion, so the first request of the page
                // load already carries the updated cookie.
                suspendCancellableCoroutine<Unit> { continuation ->
                    CookieManager.getInstance().setCookie("https://lessons.example", cookieHeader) { continuation.resume(Unit) }
                }
                CookieManager.getInstance().flush()
                webView.loadUrl(lessonUrl)
            }
        }
        // Runs the view's disposal when the remembered instance is replaced or the screen leaves
        // composition.
        DisposableEffect(webView) { WebViewDisposable(webView) }
        Box(Modifier.fillMaxSize()) {
            // `AndroidView` calls its factory only once, so the `key` block makes it create a new
            // host whenever a new WebView instance is remembered.
            key(webView) { AndroidView(factory = { webView }, modifier = Modifier.fillMaxSize()) }
            if (isLoading.value) LinearProgressIndicator(
                Modifier.fillMaxWidth().align(Alignment.TopCenter),
                color = colors.gold
            )
            // The failure surface fills the box and covers the WebView, so a half-loaded page is
            // not shown behind the message.
            if (failure.value) Surface(Modifier.fillMaxSize(), color = colors.canvas) {
                Column {
                    FailureMessage(
                        tr(locale, "This lesson could not be opened.", "课程暂时无法打开。", "No se pudo abrir esta lección."),
                        strings.retry
                    ) { reloadToken++ }
                    // Offered only when a copy exists and the screen is online; setting the flag
                    // rebuilds the view and resets loading and failure through their keys.
                    if (offlineAvailable && !useOffline.value) TextButton(
                        onClick = { useOffline.value = true },
                        modifier = Modifier.padding(horizontal = 20.dp)
                    ) {
                        Text(
                            tr(locale, "Open offline copy", "使用本机离线版", "Abrir copia sin conexión"),
                            color = colors.gold
                        )
                    }
                }
            }
        }
    }
    // Confirm clears the link first, then opens it with `ACTION_VIEW`; `runCatching` absorbs the
    // error thrown when no app can handle it. Dismiss and Cancel only clear the link.
    lessonUri.value?.let { externalUri ->
        AlertDialog(
            onDismissRequest = { lessonUri.value = null },
            title = {
                Text(
                    tr(
                        locale,
                        "This lesson needs a connection",
                        "这个课程需要联网",
                        "Esta lección requiere conexión"
                    )
                )
            },
            text = {
                Text(
                    tr(
                        locale,
                        "This lesson is not stored on this device. You can open it online; some lessons require sign-in.",
                        "此课程未保存在本机。你可以在线打开，部分课程需要登录。",
                        "Esta lección no está guardada en el dispositivo. Puedes abrirla en línea."
                    )
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    lessonUri.value = null
                    runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, externalUri)) }
                }) { Text(tr(locale, "Open website", "打开网站", "Abrir sitio web")) }
            },
            dismissButton = {
                TextButton(onClick = { lessonUri.value = null }) {
                    Text(strings.cancel)
                }
            }
        )
    }
}
