/*
 * Drives the Lessons tab through AppDriver on a 480dp by 2400dp screen and checks what the UI
 * shows against the records and requests that reach app.standIn. Searches go through the search
 * field's semantics actions rather than key presses. Lessons are opened by clicking their row and
 * then marking the WebView's page as finished. Offline content is checked by calling the WebView
 * client's interception directly and comparing the bytes with the asset file that the manifest
 * names.
 */
package com.ixtavia.nativeapp.ui

import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.text.AnnotatedString
import androidx.test.platform.app.InstrumentationRegistry
import com.ixtavia.nativeapp.AppDriver
import com.ixtavia.nativeapp.webRequest
import com.ixtavia.nativeapp.data.CourseContentUpdater
import com.ixtavia.nativeapp.data.login
import java.io.File
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

// The Lessons tab against the stand-in: catalog and search, course records, the offline viewer, content updates.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w480dp-h2400dp")
class LessonsTest {
    // As on a phone (touch mode): a finished search clears the field's focus and nothing takes it back.
    private var app = InstrumentationRegistry.getInstrumentation().setInTouchMode(true).let { AppDriver() }

    /**
     * close() reads the field when it runs, so it closes whichever driver is current, including
     * the one the update test puts in place of the first.
     */
    @After fun close() = app.close()

    @Test
    fun catalogListsTheShippedCoursesAndSearchNarrowsItAndIsKept() {
        // All five titles must be shown at once before any search, so the unfiltered catalog is
        // the starting state.
        listOf("Fractions on a Number Line", "Linear Functions", "Projectile Motion", "Acid-Base Titration", "Cell Division")
            .forEach(app::assertShown)

        // Setting the text alone narrows the list, because no IME action has been sent when the
        // assertions below run.
        search("fraction")
        app.assertShown("Fractions on a Number Line")
        app.assertNotShown("Linear Functions")
        // The recent-searches check further down depends on submitting with the IME action before
        // Cancel.
        searchField().config[SemanticsActions.OnImeAction].action!!()
        app.click("Cancel")
        // Back in the field, the finished search is offered again.
        searchField().config[SemanticsActions.OnClick].action!!()
        app.waitForText("RECENT SEARCHES")
        app.assertShown("fraction")

        // The no-match text comes from stringsFor("en"), so this check follows the English strings
        // instead of repeating them.
        search("zzz")
        app.assertShown(stringsFor("en").noLessonMatch)
        app.assertNotShown("Fractions on a Number Line")
    }

    @Test
    fun aDisciplineNarrowsTheCatalogAndTheOpenedTrackShelfStaysOpenOnReturning() {
        // Physics keeps only its lessons, so All must be clicked to bring back the full catalog
        // before the shelf is opened.
        app.click("Physics")
        app.assertShown("Projectile Motion")
        app.assertNotShown("Fractions on a Number Line")
        app.click("All")
        // Open, the shelf lists each track above its section's own header.
        app.click("Learning Tracks")
        assertEquals(2, app.texts().count { it == "Number and Function" })
        // Switching to Forum and back to Visualizations must not collapse the shelf, so the count
        // is still 2 afterwards.
        app.click("Forum")
        app.click("Visualizations")
        assertEquals(2, app.texts().count { it == "Number and Function" })
    }

    @Test
    fun bookmarkAndCompletionShowInTheRowAndReachTheStandInWhenSignedIn() {
        app.signUp()
        // Save and Mark completed act on the first matching button, which belongs to
        // fraction_bars.
        app.click("Save")
        app.click("Mark completed")
        // The map is fetched once and then polled, so the wait relies on it being the object the
        // server updates.
        val record = app.standIn.accounts.single().learning
        // Completion is awaited first, and bookmarked is asserted afterwards without a wait, so
        // the save must have landed by the time completion has.
        app.waitFor("the records on the stand-in") { record["fraction_bars"]?.optBoolean("completed") == true }
        assertTrue(record.getValue("fraction_bars").getBoolean("bookmarked"))
        // The first row is fraction_bars: its buttons now offer the opposite actions.
        assertEquals("Remove from saved", app.texts().first { it == "Remove from saved" || it == "Save" })
        assertEquals("Remove completion", app.texts().first { it == "Remove completion" || it == "Mark completed" })
    }

    @Test
    fun anEarlierGradeLessonIsFoldedForASignedInLearnerAndUnfolds() {
        // The account is created on the server directly, not through the UI, so its birth date can
        // be set to 13 years ago before the app signs in.
        val account = app.standIn.newAccount("Teen", "teen", "teen@example.com", "password123")
        account.birthDate = LocalDate.now().minusYears(13).toString()
        runBlocking {
            // Login is called twice: first with a null code, then with the code that lastCode
            // reads back from the first attempt. refreshSession then loads the signed-in account
            // into app.state.
            app.state.api.login(account.email, "password123", null)
            app.state.api.login(account.email, "password123", app.standIn.lastCode(account.email))
            app.state.refreshSession()
        }
        // Only fraction_bars (grade age 9) is two years or more below 13.
        app.waitForText("1 earlier-grade lessons folded")
        app.assertNotShown("Fractions on a Number Line")
        // Expand shows the folded lesson without any change to the account's age.
        app.click("Expand")
        app.assertShown("Fractions on a Number Line")
    }

    @Test
    fun aLessonOpensOfflineFromTheLibraryAndItsLinkOpensTheNextLesson() {
        // openLesson has already fired onPageFinished, so the last loaded URL is the lesson's
        // offline address.
        val webView = openLesson("Fractions on a Number Line")
        val url = shadowOf(webView).lastLoadedUrl
        // The URL doubles as the assertion message, so a mismatch prints the actual address.
        // clientPreferences is a query parameter that follows the course path.
        assertTrue(url, url.startsWith("https://offline.app.example/vis/fraction_bars?clientPreferences="))
        val client = shadowOf(webView).webViewClient
        // With gesture = false the request is an ordinary load, and interception answers it from
        // the bundled asset, as the byte comparison below shows.
        val page = client.shouldInterceptRequest(webView, webRequest(url, gesture = false))!!
        assertEquals(200, page.statusCode)
        assertEquals(asset("/vis/fraction_bars"), page.data.readBytes().decodeToString())
        // A course path that is not in the library gets a 404 response rather than null.
        assertEquals(404, client.shouldInterceptRequest(webView, webRequest("https://offline.app.example/vis/unknown", gesture = false))!!.statusCode)

        // The page's link to another bundled course opens that lesson offline in its place.
        assertTrue(client.shouldOverrideUrlLoading(webView, webRequest("https://offline.app.example/vis/linear_functions", gesture = true)))
        // The helper is called again on each poll, so the check also holds if a new WebView takes
        // the place of the old one.
        app.waitFor("the next lesson") { shownWebView()?.let { shadowOf(it).lastLoadedUrl }.orEmpty().contains("/vis/linear_functions") }
        // Finishing the page, even with an empty URL, is enough for the new lesson's title to
        // show.
        shownWebView()!!.let { shadowOf(it).webViewClient.onPageFinished(it, "") }
        app.assertShown("Linear Functions")
    }

    @Test
    fun readingTimeIsReportedForALearnerWhoAllowsIt() {
        app.signUp()
        val account = app.standIn.accounts.single()
        // The preference is changed on the server account, and refreshPersonalization brings it
        // into app.state before the lesson opens.
        account.preferences.put("collectActivity", true)
        runBlocking { app.state.refreshPersonalization() }
        openLesson("Fractions on a Number Line")
        // The report goes out every 30 seconds while the lesson is read.
        app.waitFor("the reading report") { account.activity.isNotEmpty() }
        // single() also requires that exactly one report has arrived by the time the wait ends.
        assertEquals("fraction_bars", account.activity.single().getString("courseId"))
        assertTrue(account.activity.single().getInt("seconds") > 0)
    }

    @Test
    fun aSearchForTheLabOpensTheChemistryLabOnline() {
        // The query matches the lab's row as well as the titration lesson. Clicking the lab title
        // loads a page from the server, not an offline asset.
        search("titration")
        app.click("General Chemistry Laboratory")
        app.waitFor("the lab's page") { shownWebView()?.let { shadowOf(it).lastLoadedUrl } != null }
        val url = Uri.parse(shadowOf(shownWebView()!!).lastLoadedUrl)
        // Comparing authorities checks host and port against the server's base URL, so the lab
        // page comes from that server.
        assertEquals(Uri.parse(app.standIn.baseUrl).authority, url.authority)
        assertTrue(url.path, url.path!!.endsWith("/lab/chemistry"))
    }

    @Test
    fun anUpdatePublishedOnTheContentHostIsSeenAndServedAfterARestart() {
        // The page differs from the shipped asset, so getting it back proves the downloaded copy
        // is served in place of the bundled one.
        val page = "<!doctype html><title>Fractions, revised</title>"
        app.standIn.publishUpdate(mapOf("/vis/fraction_bars" to page.toByteArray()))
        // The updater checks once per process: the app comes back to the front as a fresh one would.
        CourseContentUpdater::class.java.getDeclaredField("checked").apply { isAccessible = true }.setBoolean(null, false)
        // Pausing, stopping, restarting and resuming brings the same activity back to the front,
        // and that is when the notice is expected.
        app.controller.pause().stop().restart().resume()
        app.waitFor("the update notice") { app.texts().any { it.startsWith("Updated offline lessons downloaded.") } }

        // After a restart the lesson is served from the downloaded library.
        app.close()
        // The old driver is closed first and the field is reassigned, so @After closes the new
        // one.
        app = AppDriver()
        val webView = openLesson("Fractions on a Number Line")
        // The request uses the URL the lesson loaded, so interception looks up /vis/fraction_bars,
        // now in the downloaded library.
        val served = shadowOf(webView).webViewClient.shouldInterceptRequest(webView, webRequest(shadowOf(webView).lastLoadedUrl, gesture = false))!!
        assertEquals(page, served.data.readBytes().decodeToString())
    }

    /**
     * The search field is taken to be the first node with SetText, which holds only while no other
     * editable field comes before it.
     */
    private fun searchField() = app.nodes().first { SemanticsActions.SetText in it.config }

    private fun search(query: String) {
        // SetText replaces the field's whole content. settle() then lets the filtered list update
        // before the assertions.
        searchField().config[SemanticsActions.SetText].action!!(AnnotatedString(query))
        app.settle()
    }

    // Opens the lesson from its row; the page counts as loaded, so the progress bar stops.
    private fun openLesson(title: String): ReadingWebView {
        app.click(title)
        val webView = shownWebView()!!
        // Passing lastLoadedUrl reports the same address a real load would.
        shadowOf(webView).webViewClient.onPageFinished(webView, shadowOf(webView).lastLoadedUrl)
        return webView
    }

    private fun asset(path: String): String {
        // Under entries, manifest.json maps each served path to a file name in the offline assets
        // folder. The paths are relative to the directory the tests run in.
        val manifest = JSONObject(File("src/main/assets/offline/manifest.json").readText())
        return File("src/main/assets/offline", manifest.getJSONObject("entries").getJSONObject(path).getString("file")).readText()
    }

    /**
     * The result is nullable: callers that poll use ?., and callers that expect a lesson to be
     * open use !!.
     */
    private fun shownWebView(): ReadingWebView? = app.view()
}
