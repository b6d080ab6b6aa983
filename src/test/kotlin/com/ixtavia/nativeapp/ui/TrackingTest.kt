package com.ixtavia.nativeapp.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.CookieManager
import android.webkit.JsResult
import android.webkit.WebView
import com.ixtavia.nativeapp.AppDriver
import com.ixtavia.nativeapp.webRequest
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TrackingTest {
    private val app = AppDriver()
    /**
     * JUnit creates a new test instance for each method, so every test starts signed in with its
     * own account.
     */
    private val user = app.signUp()
    private val base = app.standIn.baseUrl

    @After fun close() = app.close()

    // Me > Tracking.
    private fun openTracking(): WebView {
        app.click("Me")
        app.click("Tracking")
        return app.view<WebView>()!!
    }

    // What the WebView asks its client about a navigation the page starts.
    private fun navigate(page: WebView, url: String, gesture: Boolean = true): Boolean =
        shadowOf(page).webViewClient.shouldOverrideUrlLoading(page, webRequest(url, gesture))

    @Test
    fun pageOpensWithItsUrlAndTheAccountCookie() {
        val page = openTracking()
        // Account id, locale and the current theme mode all travel as query parameters of the
        // first load.
        assertEquals(
            "$base/client/tracking?accountId=${user.id}&locale=en&nativeTheme=${app.state.themeMode}",
            shadowOf(page).lastLoadedUrl,
        )
        val token = app.state.api.cookies.sessionToken()!!
        // getCookie returns every cookie as one string of name=value pairs joined by "; ", hence
        // the split.
        assertTrue(CookieManager.getInstance().getCookie(base).split("; ").contains("axiom_session=$token"))
        // A theme change rebuilds the page, and the rebuilt one is shown.
        app.state.chooseTheme("dark")
        app.waitFor("the rebuilt page") { shadowOf(app.view<WebView>()!!).lastLoadedUrl?.endsWith("nativeTheme=dark") == true }
    }

    @Test
    fun aLessonLinkOpensThatLesson() {
        val page = openTracking()
        // True here means the app takes the link over and shows the lesson natively instead of the
        // WebView loading it.
        assertTrue(navigate(page, "$base/client/tracking/lesson?id=fraction_bars&accountId=${user.id}"))
        app.settle()
        app.waitForText("Fractions on a Number Line")
    }

    @Test
    fun anOffSiteLinkIsRefusedOrHandedToTheBrowserOnATap() {
        val page = openTracking()
        // nextStartedActivity hands back one recorded intent per call, so null means nothing was
        // started since the last read.
        val started = shadowOf(app.activity.application)
        assertTrue(navigate(page, "https://elsewhere.example/page?accountId=${user.id}"))
        assertNull(started.nextStartedActivity)

        val open = "$base/client/tracking/open?url=${Uri.encode("https://elsewhere.example/page")}&accountId=${user.id}"
        assertTrue(navigate(page, open, gesture = false))
        assertNull(started.nextStartedActivity)
        assertTrue(navigate(page, open))
        val browser = started.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals("https://elsewhere.example/page", browser.dataString)
    }

    @Test
    fun aTrackingPageIsNotLoadedOnceTheAccountSignedOut() {
        val page = openTracking()
        // While the URL's account is signed in the WebView may load the page; after signOut the
        // same request is stopped.
        assertEquals(false, navigate(page, "$base/client/tracking/history?accountId=${user.id}"))
        runBlocking { app.state.signOut() }
        assertTrue(navigate(page, "$base/client/tracking/history?accountId=${user.id}"))
    }

    @Test
    fun theTrackingPagesConfirmIsAskedInTheAppAndAnotherPagesIsCancelled() {
        val page = openTracking()
        val chrome = shadowOf(page).webChromeClient
        // The receiver does nothing; the test only checks, through the shadow, that the off-site
        // confirm was cancelled.
        val offSite = JsResult {}
        chrome.onJsConfirm(page, "https://elsewhere.example/?accountId=${user.id}", "Leave?", offSite)
        assertTrue(shadowOf(offSite).wasCancelled())
        var confirmed = false
        chrome.onJsConfirm(page, "$base/client/tracking/history?accountId=${user.id}", "Clear the history?", JsResult { confirmed = it.result })
        // The tracking page's confirm shows an in-app dialog, and pressing Continue completes the
        // JsResult with true.
        app.clickInDialog("Continue")
        assertTrue(confirmed)
    }

    @Test
    fun exportWritesTheAccountsProgressToTheChosenFile() {
        // Opening one course first gives the export a record to check.
        runBlocking { app.state.markCourseOpened("fraction_bars") }
        val page = openTracking()
        assertTrue(navigate(page, "$base/client/tracking/export?accountId=${user.id}"))
        val picker = shadowOf(app.activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.action)

        val chosen = Uri.parse("content://com.example.documents/document/knowledge.json")
        val file = ByteArrayOutputStream()
        // Writes the app makes to the chosen document land in this in-memory buffer.
        shadowOf(app.activity.contentResolver).registerOutputStream(chosen, file)
        shadowOf(app.activity).receiveResult(picker, Activity.RESULT_OK, Intent().setData(chosen))
        // The file is written only after the picker result arrives, so the test waits for bytes
        // instead of asserting at once.
        app.waitFor("the export") { file.size() > 0 }

        val export = JSONObject(file.toString(Charsets.UTF_8.name()))
        assertEquals(user.id, export.getString("accountId"))
        assertEquals("fraction_bars", export.getJSONArray("records").getJSONObject(0).getString("modelId"))
    }
}
