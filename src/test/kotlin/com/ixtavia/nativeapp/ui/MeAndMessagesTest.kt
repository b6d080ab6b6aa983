/*
 * Covers the Me tab and Messages: the signed-out route to login, the signed-in profile with
 * learning records synced from app.standIn, paging and read state of system messages, and a posted
 * notification whose tap reopens Messages. Records and notices are placed on the server account
 * first. The UI is then made to fetch them by revisiting tabs or by polling.
 */
package com.ixtavia.nativeapp.ui

import android.Manifest
import android.app.NotificationManager
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import com.ixtavia.nativeapp.AppDriver
import com.ixtavia.nativeapp.standin.obj
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MeAndMessagesTest {
    private val app = AppDriver()

    @After fun close() = app.close()

    // Scrolls the messages list to the item with [key], or to its top.
    private fun scrollMessages(key: Any? = null) {
        // The list is the first node that can scroll to an index. IndexForKey maps a lazy item key
        // to its position, so "older" must be the key of the load-older item.
        val list = app.nodes().first { SemanticsActions.ScrollToIndex in it.config }
        val index = if (key == null) 0 else list.config[SemanticsProperties.IndexForKey](key)
        checkNotNull(list.config[SemanticsActions.ScrollToIndex].action).invoke(index)
        app.settle()
    }

    @Test
    fun meOffersSignInSignedOutAndShowsTheAccountAndItsLibrarySignedIn() {
        app.click("Me")
        app.click("Sign in or create account")
        app.assertNotShown("Sign in or create account")
        app.back()

        app.signUp("Ann Lee", "ann")
        // The record is written straight into the account's learning map, with an opened time and
        // no completion or bookmark, so it counts only under Recent.
        app.standIn.accounts.single().learning["fraction_bars"] =
            obj("modelId" to "fraction_bars", "openedAt" to 1_700_000_000_000, "completed" to false, "completedAt" to 0, "bookmarked" to false, "bookmarkedAt" to 0)
        // Coming back to the tab syncs the learning records the account has on the server.
        app.click("Forum")
        app.click("Me")
        app.waitForText("Fractions on a Number Line")
        // The counts are one opened record, with none saved and none completed.
        listOf("Ann Lee", "@ann", "Recent (1)", "Saved (0)", "Completed (0)").forEach(app::assertShown)
        app.click("Saved (0)")
        app.assertShown("No saved lessons yet.")
        app.assertNotShown("Fractions on a Number Line")
    }

    @Test
    fun messagesListMarkReadAndLoadOlderAndTheDirectTabIsOff() {
        app.signUp("Ann Lee", "ann")
        val account = app.standIn.accounts.single()
        (1..50).forEach { app.standIn.notify(account, "Notice $it") }
        app.click("Me")
        app.click("Messages")
        // The newest page, oldest first: the welcome message waits on the older page.
        app.waitForText("Notice 1")
        app.click("Notice 1")
        app.back()
        // There are 51 unread messages, the welcome and 50 notices; opening Notice 1 leaves 50 on
        // the badge.
        app.waitForText("50")

        app.click("Messages")
        app.waitForText("Notice 1")
        app.click("Mark all read")
        app.back()
        app.assertNotShown("50")
        // systemUnread is the count behind that badge, and Mark all read brings it to zero.
        assertEquals(0, app.state.systemUnread)

        app.click("Messages")
        app.waitForText("Notice 1")
        app.assertNotShown("Welcome to IxtaVia, Ann Lee!")
        scrollMessages("older")
        app.click("Load older")
        // The list scrolls back to index 0 because the welcome message is expected near the top
        // once the older page is in.
        scrollMessages()
        app.assertShown("Welcome to IxtaVia, Ann Lee!")

        app.click("Direct")
        app.assertShown("Direct messages are not available in this version.")
    }

    @Test
    fun anEnabledNotificationIsPostedForNewMessagesAndItsTapOpensMessages() {
        val user = app.signUp()
        val manager = shadowOf(app.activity.getSystemService(NotificationManager::class.java))
        // The shell has polled: the unread welcome message alerts no one before notifications are on.
        runBlocking { app.state.pollNotifications() }
        // Notifications are still off, so this poll posts nothing even though the welcome message
        // is unread.
        assertEquals(0, manager.allNotifications.size)

        shadowOf(app.activity.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        app.state.enableNotifications(true)
        runBlocking { app.state.pollNotifications() }
        val tap = shadowOf(manager.allNotifications.single().contentIntent).savedIntent
        // The extra carries the signed-in account's id, which ties the tap to that account.
        assertEquals(user.id, tap.getStringExtra("notificationAccount"))

        // The tap intent is delivered to the running activity, which must then open Messages.
        app.controller.newIntent(tap)
        app.waitForText("Welcome to IxtaVia, Ada Lovelace!")
        app.assertShown("Mark all read")
    }
}
