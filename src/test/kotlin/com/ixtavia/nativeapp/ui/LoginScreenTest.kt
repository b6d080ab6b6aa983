package com.ixtavia.nativeapp.ui

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.lifecycle.lifecycleScope
import androidx.test.core.app.ApplicationProvider
import com.ixtavia.nativeapp.AppState
import com.ixtavia.nativeapp.standin.StandIn
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LoginScreenTest {
    private lateinit var s: StandIn
    private lateinit var activity: ComponentActivity
    private lateinit var state: AppState
    private var done = false

    @Before
    fun start() {
        s = StandIn.start(port = 0, assets = File("src/main/assets"))
        System.setProperty("ixtavia.apiBaseUrl", s.baseUrl)
        System.setProperty("ixtavia.contentBaseUrl", s.baseUrl)
        activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        state = AppState(ApplicationProvider.getApplicationContext())
        activity.setContent { IxtaViaTheme(false) { LoginScreen(state, onBack = {}, onDone = { done = true }) } }
    }

    @After
    fun stop() {
        s.stop()
        System.clearProperty("ixtavia.apiBaseUrl")
        System.clearProperty("ixtavia.contentBaseUrl")
    }

    @Test
    fun newAccountInThreeStepsThenSignOutAndSignInAgainWithTheEmailedCode() {
        click("Create account")
        type("Nickname", "Ada Tester")
        type("Email", "ada@example.com")
        click("Send verification code")
        waitUntil("the code step") { shown("Verify your email") }
        type("Verification code", s.lastCode("ada@example.com")!!)
        click("Verify code")
        waitUntil("the password step") { shown("Choose a password") }
        type("Password", "correct horse")
        type("Confirm password", "correct horse")
        click("Create account")
        waitUntil("the new account") { done }
        assertEquals("Ada_Tester", state.user?.handle)

        done = false
        activity.lifecycleScope.launch { state.signOut() }
        waitUntil("signed out") { state.user == null }

        click("Sign in")
        type("Email", "ada@example.com")
        type("Password", "correct horse")
        click("Sign in")
        waitUntil("the code field") { shown("6-digit email code") }
        assertEquals(false, done)
        type("6-digit email code", s.lastCode("ada@example.com")!!)
        click("Verify & sign in")
        waitUntil("signed in again") { done }
        assertEquals("ada@example.com", state.user?.email)
    }

    @Test
    fun anEmptyEmailCannotBeSentAndAWrongPasswordShowsTheErrorAndKeepsTheForm() {
        s.newAccount("Bo", "bo_tester", "bo@example.com", "right password")
        type("Password", "wrong password")
        assertTrue(SemanticsProperties.Disabled in button("Sign in").config)

        type("Email", "bo@example.com")
        click("Sign in")
        waitUntil("the error") { shown("The password is incorrect.") }
        assertEquals("bo@example.com", field("Email").config[SemanticsProperties.EditableText].text)
        assertEquals(false, done)
        assertEquals(null, state.user)
    }

    @Test
    fun googleSignInCompletesAfterTheBrowserPageIsOpened() {
        click("Continue with Google")
        waitUntil("the browser") { shadowOf(activity).peekNextStartedActivity() != null }
        val page = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, page.action)
        waitUntil("the code card") { shown("Confirm this code in your browser") }

        assertEquals(false, done)

        val connection = URL(page.dataString).openConnection() as HttpURLConnection
        assertEquals(200, connection.responseCode)
        waitUntil("the Google account") { done }
        assertEquals("google.tester@example.com", state.user?.email)
    }

    private fun waitUntil(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "Timed out waiting for $what" }
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    private fun shown(text: String) = nodes().any { text in texts(it) }

    // The last clickable node showing the text: a form's button comes after the mode switch.
    private fun button(text: String) = nodes().last { text in texts(it) && SemanticsActions.OnClick in it.config }

    private fun click(text: String) = button(text).config[SemanticsActions.OnClick].action!!.invoke()

    private fun field(label: String) = nodes().first { label in texts(it) && SemanticsActions.SetText in it.config }

    private fun type(label: String, value: String) = field(label).config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))

    private fun nodes(): List<SemanticsNode> {
        shadowOf(Looper.getMainLooper()).idle()
        return composeRoot(activity.window.decorView)!!.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true)
    }

    private fun texts(node: SemanticsNode) = node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }

    private fun composeRoot(view: View): ViewRootForTest? = view as? ViewRootForTest
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { composeRoot(group.getChildAt(it)) } }
}
