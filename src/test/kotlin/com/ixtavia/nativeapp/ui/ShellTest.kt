package com.ixtavia.nativeapp.ui

import android.net.Uri
import android.webkit.WebView
import androidx.compose.ui.semantics.SemanticsProperties
import com.ixtavia.nativeapp.AppDriver
import com.ixtavia.nativeapp.descendants
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ShellTest {
    private val app = AppDriver()

    @After fun close() = app.close()

    private fun selectedTab(): List<String> = listOf("Forum", "Visualizations", "Me")
        .filter { app.clickable(it).config.getOrElse(SemanticsProperties.Selected) { false } }

    // The tab is selected in the bar and its screen shows its title (the bar's label and the title: twice).
    private fun assertTab(title: String) {
        assertEquals(listOf(title), selectedTab())
        assertEquals(app.texts().toString(), 2, app.texts().count { it == title })
    }

    // The URL the WebView on screen was last asked to load (nothing loads under Robolectric).
    private fun shownPage(): String? =
        descendants(app.activity.window.decorView).filterIsInstance<WebView>().firstNotNullOfOrNull { shadowOf(it).lastLoadedUrl }

    @Test
    fun bottomBarSwitchesBetweenTheThreeTabs() {
        assertTab("Visualizations")
        app.click("Forum")
        assertTab("Forum")
        app.click("Me")
        assertTab("Me")
        app.click("Visualizations")
        assertTab("Visualizations")
    }

    @Test
    fun aScreenNeedingAnAccountOpensLoginFirstAndContinuesToItAfterSignIn() {
        val account = app.standIn.newAccount("Bo", "bo_tester", "bo@example.com", "right password")
        app.click("Me")
        app.click("Settings")
        app.click("3D view & assistant")
        // Signed out, the tracking page needs an account: Login comes first.
        app.click("Ann & tracking settings")
        app.type("Email", "bo@example.com")
        app.type("Password", "right password")
        app.click("Sign in", last = true)
        app.type("6-digit email code", checkNotNull(app.standIn.lastCode("bo@example.com")))
        app.click("Verify & sign in")
        // Login gives way to the tracking page, loaded for the account just signed in.
        app.waitFor("the tracking page") { shownPage() != null }
        assertEquals("/client/tracking", Uri.parse(shownPage()).path)
        assertEquals(account.id, Uri.parse(shownPage()).getQueryParameter("accountId"))
    }

    @Test
    fun notificationOpensMessagesOnlyForTheSignedInAccountAndBackReturnsToMe() {
        val user = app.signUp()
        // Registering leaves one unread welcome message: the Me tab's badge.
        app.waitForText("1")

        app.state.notificationRoute = "another-account"
        app.settle()
        assertNull(app.state.notificationRoute)
        assertEquals(listOf("Visualizations"), selectedTab())

        app.state.notificationRoute = user.id
        app.settle()
        assertNull(app.state.notificationRoute)
        app.assertNotShown("Forum")
        app.back()
        assertEquals(listOf("Me"), selectedTab())
    }
}
