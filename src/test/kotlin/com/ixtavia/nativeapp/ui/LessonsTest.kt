package com.ixtavia.nativeapp.ui

import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.lifecycle.ViewModelProvider
import androidx.test.platform.app.InstrumentationRegistry
import com.ixtavia.nativeapp.MainActivity
import com.ixtavia.nativeapp.NativeAppModel
import com.ixtavia.nativeapp.data.CourseContentUpdater
import com.ixtavia.nativeapp.data.login
import com.ixtavia.nativeapp.standin.StandIn
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowChoreographer

// The Lessons tab against the stand-in: catalog and search, course records, the offline viewer, content updates.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w480dp-h2400dp")
class LessonsTest {
    private lateinit var standIn: StandIn
    private lateinit var activity: ActivityController<MainActivity>

    @Before
    fun start() {
        standIn = StandIn.start()
        System.setProperty("ixtavia.apiBaseUrl", standIn.baseUrl)
        System.setProperty("ixtavia.contentBaseUrl", standIn.baseUrl)
        // As on a phone: clearing focus leaves nothing focused instead of refocusing the search field.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true)
        // The lesson's progress bar never stops under Robolectric: frames are stepped by hand.
        ShadowChoreographer.setPaused(true)
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
    }

    @After
    fun stop() {
        activity.pause().stop().destroy()
        // Compose's main dispatcher outlives the test: let it finish what it has scheduled.
        step()
        standIn.stop()
    }

    @Test
    fun catalogListsTheShippedCoursesAndSearchNarrowsItAndIsKept() {
        launch()
        val courses = listOf("Fractions on a Number Line", "Linear Functions", "Projectile Motion", "Acid-Base Titration", "Cell Division")
        assertTrue(texts().toString(), texts().containsAll(courses))

        search("fraction")
        assertTrue(texts().contains("Fractions on a Number Line"))
        assertFalse(texts().contains("Linear Functions"))
        node { SemanticsActions.OnImeAction in it.config }.config[SemanticsActions.OnImeAction].action!!()
        click(node { it.config.getOrNull(SemanticsProperties.ContentDescription) == listOf("Cancel") })
        click(node { SemanticsActions.SetText in it.config })
        waitUntil { "RECENT SEARCHES" in texts() }
        assertTrue(texts().contains("fraction"))

        search("zzz")
        assertTrue(texts().contains(stringsFor("en").noLessonMatch))
        assertFalse(texts().contains("Fractions on a Number Line"))
    }

    @Test
    fun bookmarkAndCompletionShowInTheRowAndReachTheStandInWhenSignedIn() {
        launch()
        val email = "reader@example.com"
        standIn.newAccount("Reader", "reader", email, "password123")
        val state = ViewModelProvider(activity.get())[NativeAppModel::class.java].state
        runBlocking {
            state.api.login(email, "password123", null)
            state.api.login(email, "password123", standIn.lastCode(email))
            state.refreshSession()
        }
        click(node { it.config.getOrNull(SemanticsProperties.ContentDescription) == listOf("Save") })
        click(node { it.config.getOrNull(SemanticsProperties.ContentDescription) == listOf("Mark completed") })
        val account = standIn.accounts.single()
        waitUntil { account.learning["fraction_bars"]?.optBoolean("completed") == true }
        assertTrue(account.learning.getValue("fraction_bars").getBoolean("bookmarked"))
        // The first row is fraction_bars: its buttons now offer the opposite actions.
        assertEquals("Remove from saved", descriptions().first { it == "Remove from saved" || it == "Save" })
        assertEquals("Remove completion", descriptions().first { it == "Remove completion" || it == "Mark completed" })
    }

    @Test
    fun aLessonOpensOfflineFromTheLibraryAndItsLinkOpensTheNextLesson() {
        launch()
        click(node { "Fractions on a Number Line" in it.texts() && SemanticsActions.OnClick in it.config })
        val webView = waitFor { findWebView(activity.get().window.decorView) }
        val url = shadowOf(webView).lastLoadedUrl
        assertTrue(url, url.startsWith("https://offline.app.example/vis/fraction_bars?clientPreferences="))
        val client = shadowOf(webView).webViewClient
        client.onPageFinished(webView, url)
        val page = client.shouldInterceptRequest(webView, request(url))!!
        assertEquals(200, page.statusCode)
        assertEquals(asset("/vis/fraction_bars"), page.data.readBytes().decodeToString())
        assertEquals(404, client.shouldInterceptRequest(webView, request("https://offline.app.example/vis/unknown"))!!.statusCode)

        // The page's link to another bundled course opens that lesson offline in place.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://offline.app.example/vis/linear_functions", gesture = true)))
        waitUntil { findWebView(activity.get().window.decorView)?.let { shadowOf(it).lastLoadedUrl }.orEmpty().contains("/vis/linear_functions") }
        assertTrue(texts().contains("Linear Functions"))
        findWebView(activity.get().window.decorView)!!.let { shadowOf(it).webViewClient.onPageFinished(it, "") }
    }

    @Test
    fun anUpdatePublishedOnTheContentHostIsSeenAndServedAfterARestart() {
        // The updater checks once per process; this test stands for a fresh start.
        CourseContentUpdater::class.java.getDeclaredField("checked").apply { isAccessible = true }.setBoolean(null, false)
        val page = "<!doctype html><title>Fractions, revised</title>"
        standIn.publishUpdate(mapOf("/vis/fraction_bars" to page.toByteArray()))
        launch()
        waitUntil { texts().any { it.startsWith("Updated offline lessons downloaded.") } }

        activity.pause().stop().destroy()
        launch()
        click(node { "Fractions on a Number Line" in it.texts() && SemanticsActions.OnClick in it.config })
        val webView = waitFor { findWebView(activity.get().window.decorView) }
        val client = shadowOf(webView).webViewClient
        client.onPageFinished(webView, "")
        val served = client.shouldInterceptRequest(webView, request(shadowOf(webView).lastLoadedUrl))!!
        assertEquals(page, served.data.readBytes().decodeToString())
    }

    private fun launch() {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        step()
    }

    private fun asset(path: String): String {
        val manifest = org.json.JSONObject(File("src/main/assets/offline/manifest.json").readText())
        return File("src/main/assets/offline", manifest.getJSONObject("entries").getJSONObject(path).getString("file")).readText()
    }

    private fun search(query: String) {
        node { SemanticsActions.SetText in it.config }.config[SemanticsActions.SetText].action!!(AnnotatedString(query))
        step()
    }

    private fun click(node: SemanticsNode) {
        node.config[SemanticsActions.OnClick].action!!()
        step()
    }

    private fun step() {
        repeat(5) {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        }
    }

    private fun waitUntil(condition: () -> Boolean) {
        waitFor { condition().takeIf { it } }
    }

    private fun <T> waitFor(value: () -> T?): T {
        repeat(200) {
            value()?.let { return it }
            step()
        }
        throw AssertionError("Timed out; on screen: ${texts()}")
    }

    private fun root(): ViewRootForTest = findView(activity.get().window.decorView) { it as? ViewRootForTest }!!

    private fun nodes() = root().semanticsOwner.getAllSemanticsNodes(mergingEnabled = true)

    private fun node(match: (SemanticsNode) -> Boolean) = nodes().first(match)

    private fun texts() = nodes().flatMap { it.texts() }

    private fun descriptions() = nodes().flatMap { it.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() }

    private fun SemanticsNode.texts() = config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }

    private fun findWebView(view: View): ReadingWebView? = findView(view) { it as? ReadingWebView }

    private fun <T> findView(view: View, match: (View) -> T?): T? = match(view)
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { findView(group.getChildAt(it), match) } }

    private fun request(url: String, gesture: Boolean = false) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = gesture
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }
}
