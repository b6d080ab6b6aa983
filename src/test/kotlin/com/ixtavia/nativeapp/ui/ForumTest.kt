package com.ixtavia.nativeapp.ui

import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import com.ixtavia.nativeapp.AppDriver
import com.ixtavia.nativeapp.data.createPost
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

// Tall enough for a short feed to show whole.
@Config(qualifiers = "w360dp-h1600dp")
@RunWith(RobolectricTestRunner::class)
class ForumTest {
    private val app = AppDriver()

    @After fun close() = app.close()

    // Posts "Note 0" (oldest) to "Note <count - 1>", every fifth tagged physics, the others math.
    private fun publish(count: Int) = runBlocking {
        repeat(count) { app.state.api.createPost("Note $it", "Body $it", listOf(if (it % 5 == 0) "physics" else "math")) }
    }

    // Scrolls the feed to its last row (where Load more stands) until [text] shows.
    private fun scrollToEnd(text: String) = app.waitFor("\"$text\" at the end of the feed") {
        val list = app.nodes().first { SemanticsActions.ScrollToIndex in it.config }
        checkNotNull(list.config[SemanticsActions.ScrollToIndex].action)(list.config[SemanticsProperties.CollectionInfo].rowCount - 1)
        app.find(text) != null
    }

    @Test
    fun feedListsPostsMadeOnTheStandInAndPagesOn() {
        app.signUp()
        publish(25)
        app.click("Forum")
        app.waitForText("Note 24")
        scrollToEnd("Load more")
        app.assertNotShown("Note 4")
        app.click("Load more")
        scrollToEnd("Note 0")
        app.assertNotShown("Load more")
    }

    @Test
    fun aTagNarrowsTheFeed() {
        app.signUp()
        publish(7)
        app.click("Forum")
        app.waitForText("Note 6")
        app.click("#physics")
        app.waitForText("Note 0")
        app.assertShown("Note 5")
        app.assertNotShown("Note 6")
        app.assertNotShown("Note 4")
    }

    @Test
    fun aLikeShowsAndCountsAndSignedOutItAsksToSignIn() {
        app.signUp("Grace Hopper", "grace")
        publish(1)
        runBlocking { app.state.signOut() }
        app.click("Forum")
        app.waitForText("Note 0")
        app.click("Like")
        app.waitForText("Continue with Google")
        app.back()

        val ada = app.signUp()
        app.waitForText("Note 0")
        app.click("Like")
        app.waitFor("the like to count") { likeCount() == "1" }
        assertEquals(setOf(ada.id), app.standIn.posts.single().reactions.getValue("like"))
    }

    // The count beside the first row's like button.
    private fun likeCount() = app.clickable("Like").children.firstNotNullOf { it.config.getOrNull(SemanticsProperties.Text) }.single().text

    @Test
    fun aPostOpensInTheReaderWithItsUrlAndTheAccountCookie() {
        val ada = app.signUp()
        publish(1)
        val post = app.standIn.posts.single()
        app.click("Forum")
        app.click("Note 0")
        val base = app.standIn.baseUrl
        app.waitFor("the reader to load") { shadowOf(webView()).lastLoadedUrl != null }
        assertEquals("$base/client/read?locale=en&nativeTheme=system&accountId=${ada.id}&post=${post.id}", shadowOf(webView()).lastLoadedUrl)
        assertTrue(CookieManager.getInstance().getCookie(base).contains("axiom_session=${app.state.api.cookies.sessionToken()}"))
    }

    private fun webView(): WebView = generateSequence(listOf<View>(app.activity.window.decorView)) { views ->
        views.flatMap { v -> (0 until ((v as? ViewGroup)?.childCount ?: 0)).map { (v as ViewGroup).getChildAt(it) } }.ifEmpty { null }
    }.flatten().filterIsInstance<WebView>().single()
}
