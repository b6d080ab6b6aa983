/*
 * Exercises friends, profiles and profile editing with two accounts on one device. Each test signs
 * up one or two accounts and moves between them by signing out and back in, checking the server's
 * account records after each step. Requests are found by @handle, sent from one account and
 * accepted from the other. The helpers at the end sign out, switch accounts with the emailed code
 * and answer the image picker.
 */
package com.ixtavia.nativeapp.ui

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.ixtavia.nativeapp.AppDriver
import com.ixtavia.nativeapp.data.AccountProfile
import com.ixtavia.nativeapp.data.createPost
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PeopleTest {
    private val app = AppDriver()

    @After fun close() = app.close()

    @Test
    fun friendFoundByHandleAcceptsAndIsRemovedAfterConfirming() {
        // Bo signs up first, so accounts[0] is Bo and accounts[1] is Ana in the asserts below.
        app.signUp("Bo Chen", "bo_chen")
        signOut()
        app.signUp("Ana Ruiz", "ana_ruiz")
        openFriends()
        app.type("UID or @username", "@bo_chen")
        app.click("Find")
        app.click("Add friend")
        app.waitForText("Withdraw request")

        switchTo("bo_chen@example.com")
        app.click("Received (1)")
        // scrollToEnd brings the item into view before the click, because it may lie below the
        // visible part of the list.
        app.scrollToEnd("Accept")
        app.click("Accept")
        app.click("Friends (1)")
        app.scrollToEnd("Ana Ruiz")
        // Direct messages are off in this build: Message opens Messages saying so.
        app.click("Message")
        app.waitForText(stringsFor("en").directMessages)
        app.back()

        switchTo("ana_ruiz@example.com")
        app.waitForText("Friends (1)")
        app.scrollToEnd("Bo Chen")
        app.click("Remove")
        // Nothing is removed until the dialog is confirmed.
        assertEquals(setOf(app.standIn.accounts[0].id), app.standIn.accounts[1].friends)
        app.clickInDialog("Confirm")
        app.scrollToEnd("Accepted friends appear here.")
        // Removal clears the friendship on both sides, so neither account keeps the other.
        assertTrue(app.standIn.accounts.all { it.friends.isEmpty() })
    }

    @Test
    fun unknownHandleShowsItsMessageAndAMalformedQueryIsRefused() {
        app.signUp("Ana Ruiz", "ana_ruiz")
        openFriends()
        app.type("UID or @username", "@nobody_here")
        app.click("Find")
        app.waitForText("No account found. Check the UID or @username; this person may have hidden their profile from search.")
        // The space makes the query malformed, so it is refused with a different message from the
        // not-found one.
        app.type("UID or @username", "@no body")
        app.click("Find")
        app.waitForText("Enter a numeric UID or @username.")
    }

    @Test
    fun profileShowsPublicationsAndFollowingChangesItsFollowerCount() {
        app.signUp("Bo Chen", "bo_chen")
        // The post is created through the API as Bo, without the UI, so it is Bo's only
        // publication.
        runBlocking { app.state.api.createPost("Notes on fractions", "Bars make halves visible.", emptyList()) }
        signOut()
        app.signUp("Ana Ruiz", "ana_ruiz")
        openFriends()
        app.type("UID or @username", "@bo_chen")
        app.click("Find")
        app.click("@bo_chen · UID 10001")
        app.waitForText("0 followers")
        app.scrollToEnd("Notes on fractions")

        app.click("Follow")
        // Following adds one follower. Tapping Following again undoes it and brings the count back
        // to 0.
        app.waitForText("1 followers")
        app.click("Following")
        app.waitForText("0 followers")
    }

    @Test
    fun savedNameAndAvatarAreWhatMeShows() {
        app.signUp("Bo Chen", "bo_chen")
        signOut()
        app.signUp("Ana Ruiz", "ana_ruiz")
        app.click("Me")
        app.click("Edit profile")
        app.waitFor("the profile") { app.nodes().any { it.config.getOrNull(SemanticsProperties.EditableText)?.text == "Ana Ruiz" } }
        // A taken handle is refused and nothing is saved, the new name neither.
        app.type("Name", "Ana María Ruiz")
        app.type("@username", "bo_chen")
        app.click("Save")
        app.waitForText("This handle is already taken.")
        // The name on the server is unchanged after the refused save.
        assertEquals("Ana Ruiz", app.standIn.accounts.single { it.handle == "ana_ruiz" }.name)
        // The handle is set back to Ana's own before the second save, while the typed new name
        // stays in its field.
        app.type("@username", "ana_ruiz")

        pickImage("Change photo")
        // Use photo accepts the picture that pickImage supplied; the save below then uploads it
        // along with the name.
        app.click("Use photo")
        app.waitForText("Change photo")
        app.click("Save")
        app.waitForText("Profile saved.")
        app.back()
        app.waitForText("Ana María Ruiz")
        // The uploaded picture is drawn in place of the initial.
        app.waitFor("the picture") { app.find("A") == null }

        val account = app.state.user!!.id
        // The profile is read back from the server, so both the server copy and app.state.user are
        // compared with the single uploaded media entry.
        val shown = runBlocking { AccountProfile.from(app.state.api.accountRequest(account, "/api/profile")) }
        val media = app.standIn.media.entries.single()
        // The avatar URL is the server's base URL followed by /media/ and the media key.
        assertEquals("${app.standIn.baseUrl}/media/${media.key}", shown.avatarUrl)
        assertEquals(shown.avatarUrl, app.state.user?.avatarUrl)
    }

    private fun openFriends() {
        app.click("Me")
        app.click("Friends")
        app.waitForText("Sent (0)")
    }

    private fun signOut() {
        // The sign-out skips the UI, and settle() lets the screen catch up before the next
        // sign-up.
        runBlocking { app.state.signOut() }
        app.settle()
    }

    // Signs the app in as another account; the device is new to it, so its emailed code is given.
    private fun switchTo(email: String) {
        runBlocking {
            app.state.signOut()
        }
        app.signIn(email)
        app.settle()
    }

    // Answers the image picker the button opens with a 300x200 picture.
    private fun pickImage(button: String) {
        val uri = Uri.parse("content://media/external/images/1")
        val bitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888)
        // The PNG is encoded once, and every open of the uri gets a fresh stream over the same
        // bytes, so repeated reads work.
        val png = ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        shadowOf(app.activity.contentResolver).registerInputStreamSupplier(uri) { ByteArrayInputStream(png) }
        app.click(button)
        val picker = shadowOf(app.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.action)
        // The result answers the picker's own intent and returns the content uri as its data.
        shadowOf(app.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(uri))
        app.settle()
    }
}
