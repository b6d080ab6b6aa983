package com.ixtavia.nativeapp.ui

import android.webkit.CookieManager
import android.webkit.WebView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import com.ixtavia.nativeapp.AppDriver
import com.ixtavia.nativeapp.descendants
import com.ixtavia.nativeapp.webRequest
import com.ixtavia.nativeapp.data.createPost
import com.ixtavia.nativeapp.standin.pinPost
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl

// Tall enough for a short feed to show whole.
@Config(qualifiers = "w360dp-h1600dp")
@RunWith(RobolectricTestRunner::class)
class ForumTest {
    private val app = AppDriver()

    @After fun close() = app.close()

    // Posts "Note 0" (oldest) to "Note <count - 1>", every fifth tagged physics, the others math.
    private fun publish(count: Int) = runBlocking {
        // For count 7, notes 0 and 5 get physics and the rest math; the tag test relies on this.
        repeat(count) { app.state.api.createPost("Note $it", "Body $it", listOf(if (it % 5 == 0) "physics" else "math")) }
    }

    @Test
    fun feedListsPostsMadeOnTheStandInAndPagesOn() {
        app.signUp()
        publish(25)
        // Note 3 is older than most, so leading the feed shows the pin, not recency.
        app.standIn.pinPost(app.standIn.posts.single { it.title == "Note 3" }.id)
        app.click("Forum")
        app.waitForText("Note 24")
        // The pinned post leads the first page, ahead of newer ones.
        assertTrue(app.texts().indexOf("Note 3") in 0 until app.texts().indexOf("Note 24"))
        app.scrollToEnd("Load more")
        app.assertNotShown("Note 4")
        app.click("Load more")
        app.scrollToEnd("Note 0")
        // After Load more the feed reaches Note 0 and offers no further page.
        app.assertNotShown("Load more")
    }

    @Test
    fun aTagNarrowsTheFeedAndTheAuthorOpensTheirProfile() {
        app.signUp()
        publish(7)
        app.click("Forum")
        app.waitForText("Note 6")
        app.click("#physics")
        // Waits for Note 6 to go and Note 0 to show, so the old, unfiltered feed cannot pass.
        app.waitFor("the tag") { app.find("Note 6") == null && app.find("Note 0") != null }
        app.assertShown("Note 5")
        app.assertNotShown("Note 4")
        // The author's name on a row opens their profile.
        app.click("Ada Lovelace")
        app.waitFor("the author's profile") { app.texts().any { it.startsWith("@ada") } }
    }

    @Test
    fun aLikeShowsAndCountsAndSignedOutItAsksToSignIn() {
        app.signUp("Grace Hopper", "grace")
        publish(1)
        runBlocking { app.state.signOut() }
        app.click("Forum")
        app.waitForText("Note 0")
        // Signed out, a like opens the sign-in screen instead of counting; back returns to the
        // feed.
        app.click("Like")
        app.waitForText("Continue with Google")
        app.back()

        // A second account, Ada, signs up and lands back on the feed.
        val ada = app.signUp()
        app.waitForText("Note 0")
        app.click("Like")
        app.waitFor("the like to count") { likeCount() == "1" }
        assertEquals(setOf(ada.id), app.standIn.posts.single().reactions.getValue("like"))
    }

    @Test
    fun aSearchNarrowsTheFeedAndIsOfferedAgainFromTheHistory() {
        app.signUp()
        publish(3)
        app.click("Forum")
        app.waitForText("Note 2")
        app.type("Search", "Body 1")
        // Invoking the IME action submits the query, as the keyboard's search key would.
        checkNotNull(searchField().config[SemanticsActions.OnImeAction].action).invoke()
        app.waitFor("the search") { app.find("Note 2") == null && app.find("Note 1") != null }

        // The chip with the query and ✕ clears the search.
        app.click("Body 1  ✕")
        app.waitForText("Note 2")
        // Focusing the empty field offers past queries, including "Body 1".
        checkNotNull(searchField().config[SemanticsActions.RequestFocus].action).invoke()
        app.settle()
        app.click("Body 1")
        app.waitFor("the search again") { app.find("Note 2") == null && app.find("Note 1") != null }
    }

    /**
     * The search field is taken as the first node that has an IME action.
     */
    private fun searchField() = app.nodes().first { SemanticsActions.OnImeAction in it.config }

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
        // The reader URL carries locale, theme, account id and post id.
        assertEquals("$base/client/read?locale=en&nativeTheme=system&accountId=${ada.id}&post=${post.id}", shadowOf(webView()).lastLoadedUrl)
        // The WebView's cookie store holds the same session token as the API client, so the page
        // is signed in.
        assertTrue(CookieManager.getInstance().getCookie(base).contains("axiom_session=${app.state.api.cookies.sessionToken()}"))
    }


    @Test
    fun aPostPublishedThroughTheWriterAppearsInPublicationsChangesVisibilityAndIsDeletedAfterConfirming() {
        val ada = app.signUp()
        val base = app.standIn.baseUrl
        app.click("Forum")
        app.click("Write a post")
        // The first click opens a menu; its "Write a post" item lies in another window.
        clickInWindow("Write a post")
        app.waitFor("the writer to load") { shadowOf(webView()).lastLoadedUrl != null }
        assertEquals("$base/client/write?locale=en&nativeTheme=system&accountId=${ada.id}&kind=post", shadowOf(webView()).lastLoadedUrl)
        // A theme change rebuilds the writer, and the rebuilt one is shown.
        app.state.chooseTheme("dark")
        app.waitFor("the rebuilt writer to load") { shadowOf(webView()).lastLoadedUrl?.contains("nativeTheme=dark") == true }
        // The writer page publishes, then navigates to its published address.
        val post = runBlocking { app.state.api.createPost("Field notes", "Seen today", listOf("biology")) }
        val writer = webView()
        // Simulates a user-initiated navigation by the writer; true means the app handles it
        // itself and opens the reader on that post.
        assertTrue(shadowOf(writer).webViewClient.shouldOverrideUrlLoading(writer, webRequest("$base/client/write/published?post=${post.id}&accountId=${ada.id}", gesture = true)))
        app.waitFor("the reader of the published post") { shadowOf(webView()).lastLoadedUrl?.endsWith("post=${post.id}") == true }

        app.back()
        app.click("Me")
        app.click("Publications")
        app.waitForText("Field notes")
        app.click("Public")
        clickInWindow("Only me")
        app.waitForText("Only me")
        assertEquals("private", app.standIn.posts.single().visibility)

        app.click("Delete")
        // Confirms the deletion in its dialog.
        clickInWindow("Delete")
        app.waitForText("You have not published anything yet.")
        assertTrue(app.standIn.posts.isEmpty())
    }

    // Menus and dialogs stand in windows of their own, beside the activity's.
    private fun clickInWindow(text: String) {
        // Rebuilt on each call, since the menu or dialog window may appear only after the click.
        // It skips the activity's own window, lays out each Compose root before reading its
        // semantics, then climbs from the matching label to a clickable ancestor.
        fun target() = Shadow.extract<ShadowWindowManagerImpl>(app.activity.windowManager).views
            .filter { it !== app.activity.window.decorView }
            .flatMap { descendants(it).filterIsInstance<ViewRootForTest>() }
            .flatMap { it.measureAndLayoutForTest(); it.semanticsOwner.getAllSemanticsNodes(mergingEnabled = false) }
            .firstOrNull { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text } }
            ?.let { label -> generateSequence(label) { it.parent }.firstOrNull { SemanticsActions.OnClick in it.config } }
        app.waitFor("\"$text\" in a menu or dialog") { target() != null }
        // Looked up again after the wait, because the earlier results were only for the check.
        checkNotNull(target()!!.config[SemanticsActions.OnClick].action).invoke()
        app.settle()
    }

    /**
     * single() fails if a rebuilt writer left two WebViews in the window.
     */
    private fun webView(): WebView = descendants(app.activity.window.decorView).filterIsInstance<WebView>().single()
}
