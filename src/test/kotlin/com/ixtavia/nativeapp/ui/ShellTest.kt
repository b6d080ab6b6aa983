package com.ixtavia.nativeapp.ui

import androidx.compose.ui.semantics.SemanticsProperties
import com.ixtavia.nativeapp.AppDriver
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ShellTest {
    private val app = AppDriver()

    @After fun close() = app.close()

    private fun selectedTab(): List<String> = listOf("Forum", "Visualizations", "Me")
        .filter { app.clickable(it).config.getOrElse(SemanticsProperties.Selected) { false } }

    @Test
    fun bottomBarSwitchesBetweenTheThreeTabs() {
        assertEquals(listOf("Visualizations"), selectedTab())
        app.click("Forum")
        assertEquals(listOf("Forum"), selectedTab())
        app.click("Me")
        assertEquals(listOf("Me"), selectedTab())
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
