package com.ixtavia.nativeapp.ui

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.ixtavia.nativeapp.AppDriver
import com.ixtavia.nativeapp.composeRoot
import com.ixtavia.nativeapp.data.ApiException
import com.ixtavia.nativeapp.data.LoginResult
import java.awt.image.BufferedImage
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class AccountSecurityTest {
    /**
     * A fresh driver for each test, closed after it.
     */
    private val app = AppDriver()

    @After fun close() = app.close()

    private fun openSecurity() = app.openSettings("Account & security")

    @Test
    fun passwordChangesAndTheNewOneSignsIn() {
        val user = app.signUp()
        openSecurity()
        app.type("Current password", "password123")
        app.type("New password", "a-better-secret")
        app.type("Confirm password", "a-better-secret")
        app.click("Update password")
        app.waitForText("Password updated.")

        runBlocking { app.state.signOut() }
        // signIn with the email alone uses the sign-up password, which no longer works.
        assertThrows(ApiException::class.java) { app.signIn(user.email) }
        assertTrue(app.signIn(user.email, "a-better-secret") is LoginResult.SignedIn)
        assertEquals(user.id, app.state.user?.id)
    }

    @Test
    fun aTooShortOrUnrepeatedPasswordIsRefusedWithItsMessage() {
        app.signUp()
        openSecurity()
        app.type("Current password", "password123")
        app.type("New password", "short")
        app.type("Confirm password", "short")
        app.click("Update password")
        app.assertShown("Use a password of 8 to 128 characters.")

        app.type("New password", "long-enough-1")
        app.type("Confirm password", "long-enough-2")
        app.click("Update password")
        app.assertShown("The two new passwords do not match.")
        // Both refused attempts leave the stored password unchanged.
        assertEquals("password123", app.standIn.accounts.single().password)
    }

    @Test
    fun emailChanges() {
        app.signUp()
        openSecurity()
        app.click("Email")
        app.type("New email address", "ada@new.example")
        app.type("Current password", "password123")
        app.click("Update email")
        app.waitForText("Email address updated.")
        assertEquals("ada@new.example", app.state.user?.email)
        // The new address is unverified, on the card at once.
        app.waitForText("Unverified")
    }

    @Test
    fun emailIsVerifiedWithTheEmailedCode() {
        val user = app.signUp()
        app.standIn.accounts.single().emailVerified = false
        openSecurity()
        app.waitForText("Unverified")
        app.click("Verify email")
        app.click("Send verification code")
        app.waitForText("Check your email for the 6-digit code.")
        app.type("6-digit code", app.standIn.lastCode(user.email)!!)
        // The tab carries the same label as the button under the form.
        app.click("Verify email", last = true)
        app.waitForText("Email verified.")
        assertTrue(app.standIn.accounts.single().emailVerified)
        // The card and the tab show the verified address at once, without leaving the screen.
        app.waitForText("Verified")
        app.assertShown("Your email address is already verified.")
    }

    @Test
    fun appealIsSent() {
        app.signUp()
        openSecurity()
        app.click("Appeal")
        app.type("Reason for appeal", "My post was a lesson summary, not spam.")
        app.click("Submit appeal")
        app.waitForText("Appeal submitted for review.")
        assertEquals(listOf("My post was a lesson summary, not spam."), app.standIn.accounts.single().appeals)
    }

    @Test
    fun deletedAccountCannotSignIn() {
        val user = app.signUp()
        openSecurity()
        app.click("Delete account")
        app.click("Send deletion code")
        app.waitForText("A deletion confirmation code was sent to your email.")
        app.type("6-digit code", app.standIn.lastCode(user.email)!!)
        app.click("Permanently delete account")
        app.clickInDialog("Delete permanently")
        // Confirming the deletion signs the app out; waitFor polls until user is null.
        app.waitFor("the sign-out") { app.state.user == null }

        val refused = assertThrows(ApiException::class.java) { app.signIn(user.email) }
        assertEquals(404, refused.status)
    }

    @Test
    fun verificationRequestWithTwoImagesReachesTheStandIn() {
        app.signUp()
        openSecurity()
        app.click("Verification badge")
        app.type("Real name", "Ada Lovelace")
        app.type("Title or role", "Analyst")
        app.click("Add proof images")
        val picked = listOf(image("first"), image("second"))
        // The picker was started for a result; its intent is answered with a ClipData holding both
        // files, as a multiple selection would be.
        val request = shadowOf(app.activity).nextStartedActivityForResult.intent
        shadowOf(app.activity).receiveResult(
            request, Activity.RESULT_OK,
            Intent().apply { clipData = ClipData.newRawUri("", picked[0]).apply { addItem(ClipData.Item(picked[1])) } },
        )
        // The counter shows the two picked images against a limit of three.
        app.waitForText("Proof images: 2 / 3")
        app.click("Send request")
        app.waitForText("Your request was sent for review. The answer comes as a system message.")

        val sent = app.standIn.verifications.single()
        assertEquals("Ada Lovelace", sent.fields["name"])
        assertEquals(2, sent.images.size)
    }

    @Test
    fun otherSignInsShowAsADeviceAndAsOlderSessionsOneRenamedAndTheOthersSignedOut() {
        val user = app.signUp()
        // The first agent's sign-in is shown as a device row labelled "Android"; the second is
        // expected under "Older sessions".
        signInElsewhere(user.email, "IxtaVia Android")
        signInElsewhere(user.email, "Java")
        app.openSettings("Devices")
        app.waitForText("This device")

        clickInRow("Android", "Rename")
        // The rename field is found by its current text, which contains "Android".
        typeInDialog("Android", "Work phone")
        app.clickInDialog("Save")
        app.waitForText("Work phone")

        clickInRow("Android", "Sign out")
        app.clickInDialog("Sign out")
        app.waitFor("the other device to go") { app.find("Android") == null }
        app.scrollToEnd("Older sessions")
        app.click("Sign out older sessions")
        app.clickInDialog("Sign out")
        app.waitFor("the older sessions to go") { app.find("Older sessions") == null }
        app.assertShown("Work phone")
        assertEquals(1, app.standIn.sessions.size)
    }

    // Another client ([agent]) signs in to the stand-in with the account's password and emailed code.
    private fun signInElsewhere(email: String, agent: String) {
        // Holds "name=value" of the axiom_device cookie; empty for the first attempt.
        var device = ""
        repeat(2) { attempt ->
            val body = JSONObject().put("email", email).put("password", "password123")
            if (attempt == 1) body.put("code", app.standIn.lastCode(email))
            val connection = URL("${app.standIn.baseUrl}/api/auth/login").openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.setRequestProperty("Cookie", device)
            connection.setRequestProperty("User-Agent", agent)
            connection.outputStream.use { it.write(body.toString().toByteArray()) }
            assertEquals(200, connection.responseCode)
            // Only the name=value part before the first ';' is kept for the next request's Cookie
            // header.
            connection.headerFields.filterKeys { it.equals("Set-Cookie", ignoreCase = true) }.values.flatten()
                .firstOrNull { it.startsWith("axiom_device=") }
                ?.let { device = it.substringBefore(';') }
        }
    }

    /**
     * Writes a 60 by 40 PNG to a temp file and returns its file Uri, as a picker would.
     */
    private fun image(name: String): Uri {
        val file = File.createTempFile(name, ".png")
        ImageIO.write(BufferedImage(60, 40, BufferedImage.TYPE_INT_RGB), "png", file)
        return Uri.fromFile(file)
    }

    // Compose's AlertDialog is a window of its own, which the shared driver does not read.
    private fun dialogNodes(): List<SemanticsNode> = ShadowDialog.getLatestDialog()?.window?.decorView?.let(::composeRoot)
        ?.also { if (it.hasPendingMeasureOrLayout) it.measureAndLayoutForTest() }
        ?.semanticsOwner?.getAllSemanticsNodes(mergingEnabled = false).orEmpty()

    /**
     * Text values of a node, or an empty list when it has none.
     */
    private fun labels(node: SemanticsNode) = node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }

    private fun click(node: SemanticsNode) {
        // Text nodes usually carry no click action, so this walks up from the node to the first
        // ancestor that has OnClick; first throws if none does.
        checkNotNull(generateSequence(node) { it.parent }.first { SemanticsActions.OnClick in it.config }.config[SemanticsActions.OnClick].action).invoke()
        app.settle()
    }

    private fun typeInDialog(current: String, value: String) {
        // Targets the first editable field in the dialog whose current text contains [current].
        val field = dialogNodes().first { node -> SemanticsActions.SetText in node.config && current in node.config.getOrNull(SemanticsProperties.EditableText)?.text.orEmpty() }
        checkNotNull(field.config[SemanticsActions.SetText].action).invoke(AnnotatedString(value))
        app.settle()
    }

    // Clicks the first [button] below the device row that shows [row].
    private fun clickInRow(row: String, button: String) {
        val top = app.waitForText(row).boundsInRoot.top
        // The first node in node order carrying [button] whose top lies below the row's top, which
        // relies on nodes() listing rows from top to bottom.
        click(app.nodes().filter { button in labels(it) }.first { it.boundsInRoot.top > top })
    }
}
