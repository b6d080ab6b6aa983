package com.ixtavia.nativeapp.ui

import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.ixtavia.nativeapp.AppDriver
import java.net.HttpURLConnection
import java.net.URL
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class LoginScreenTest {
    private val app = AppDriver()
    private val s = app.standIn

    @After fun close() = app.close()

    // The Me tab's sign-in button opens the Login screen.
    @Before
    fun openLogin() {
        app.click("Me")
        app.click("Sign in or create account")
    }

    @Test
    fun newAccountInThreeStepsThenSignOutAndSignInAgainWithTheEmailedCode() {
        app.click("Create account", last = true)
        // Typed in two goes: the drafted username follows the nickname as it grows.
        app.type("Nickname", "Ad")
        app.type("Nickname", "Ada Tester")
        // The username drafted from the nickname gives way to one with the signs the form allows.
        app.waitFor("the drafted username") { app.nodes().any { it.config.getOrNull(SemanticsProperties.EditableText)?.text == "Ada_Tester" } }
        app.type("Username", "Ada&T!")
        app.type("Email", "ada@example.com")
        // A birth date makes the age known, which offers the personalisation switch to an adult.
        app.click("Edit")
        (ShadowDialog.getLatestDialog() as DatePickerDialog).run {
            updateDate(2000, 0, 1)
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        app.click("Enable personalized recommendations")
        app.click("Send verification code")
        app.type("Verification code", s.lastCode("ada@example.com")!!)
        app.click("Verify code")
        app.type("Password", "correct horse")
        app.type("Confirm password", "correct horse")
        app.click("Create account", last = true)
        app.waitForText("Ada Tester")
        assertEquals("Ada&T!", app.state.user?.handle)
        val account = s.accounts.single { it.email == "ada@example.com" }
        assertEquals("2000-01-01", account.birthDate)
        assertEquals(true, account.preferences.getBoolean("personalizedFeed"))

        app.click("Settings")
        app.click("Sign out")
        app.clickInDialog("Sign out")
        app.waitFor("signed out") { app.state.user == null }
        app.back()
        app.click("Sign in or create account")
        app.type("Email", "ada@example.com")
        app.type("Password", "correct horse")
        app.click("Sign in", last = true)
        // The server asks this device for the emailed code before it signs in.
        app.type("6-digit email code", s.lastCode("ada@example.com")!!)
        assertNull(app.state.user)
        app.click("Verify & sign in")
        app.waitForText("Ada Tester")
        assertEquals("ada@example.com", app.state.user?.email)
    }

    @Test
    fun anEmptyEmailCannotBeSentAndAWrongPasswordShowsTheErrorAndKeepsTheForm() {
        s.newAccount("Bo", "bo_tester", "bo@example.com", "right password")
        app.type("Password", "wrong password")
        assertTrue(SemanticsProperties.Disabled in app.clickable("Sign in", last = true).config)

        app.type("Email", "bo@example.com")
        app.click("Sign in", last = true)
        app.waitForText("The password is incorrect.")
        assertEquals("bo@example.com", app.nodes().firstNotNullOf { it.config.getOrNull(SemanticsProperties.EditableText) }.text)
        assertNull(app.state.user)
    }

    @Test
    fun googleSignInCompletesAfterTheBrowserPageIsOpened() {
        app.click("Continue with Google")
        app.waitForText("Confirm this code in your browser")
        val page = shadowOf(app.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, page.action)
        assertNull(app.state.user)

        // The person opens the page in the browser and approves; the next poll signs the app in.
        assertEquals(200, (URL(page.dataString).openConnection() as HttpURLConnection).responseCode)
        app.waitForText("Google Tester")
        assertEquals("google.tester@example.com", app.state.user?.email)
    }
}
