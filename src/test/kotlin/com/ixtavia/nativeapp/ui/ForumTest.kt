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
}
