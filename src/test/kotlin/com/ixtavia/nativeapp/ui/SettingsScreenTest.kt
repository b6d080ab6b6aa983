package com.ixtavia.nativeapp.ui

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.os.Looper
import android.os.ParcelFileDescriptor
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
import androidx.compose.ui.state.ToggleableState
import androidx.lifecycle.lifecycleScope
import androidx.test.core.app.ApplicationProvider
import com.ixtavia.nativeapp.AppState
import com.ixtavia.nativeapp.standin.Account
import com.ixtavia.nativeapp.standin.StandIn
import com.ixtavia.nativeapp.standin.obj
import java.io.ByteArrayOutputStream
import java.io.File
import kotlinx.coroutines.launch
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {
    private lateinit var s: StandIn
    private lateinit var activity: ComponentActivity
    private lateinit var state: AppState
    private var open by mutableStateOf(true)

    @Before
    fun start() {
        s = StandIn.start(port = 0, assets = File("src/main/assets"))
        System.setProperty("ixtavia.apiBaseUrl", s.baseUrl)
        System.setProperty("ixtavia.contentBaseUrl", s.baseUrl)
        activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        state = AppState(ApplicationProvider.getApplicationContext())
        activity.setContent {
            IxtaViaTheme(false) {
                if (open) SettingsScreen(state, {}, {}, {}, {}, {}, {}, {})
            }
        }
    }

    @After
    fun stop() {
        s.stop()
        System.clearProperty("ixtavia.apiBaseUrl")
        System.clearProperty("ixtavia.contentBaseUrl")
    }

    @Test
    fun choosingALanguageRelabelsTheScreenAndIsSavedToTheAccount() {
        val account = signIn()
        click("Appearance & language")
        click("Español")
        waitUntil("the Spanish labels") { shown("Ajustes") && shown("Idioma") }
        waitUntil("the saved locale") { account.locale == "es" }
        assertEquals("es", state.locale)
    }

    @Test
    fun theEmailSwitchChangesTheAccountAndShowsTheSameAfterReopening() {
        val account = signIn()
        click("Privacy & personalization")
        waitUntil("the subscription read") { toggle("Announcement emails") == ToggleableState.On }
        click("Announcement emails")
        waitUntil("the unsubscribed account") { !account.emailSubscribed }

        reopen()
        click("Privacy & personalization")
        waitUntil("the switch enabled again") { SemanticsProperties.Disabled !in owner("Announcement emails").config }
        assertEquals(ToggleableState.Off, toggle("Announcement emails"))
    }

    @Test
    fun exportClearAndImportOfTheLearningRecordsAndANonJsonFileRefused() {
        activity.lifecycleScope.launch { state.toggleCourseBookmark("fraction_bars") }
        waitUntil("a saved course") { state.learningRecords["fraction_bars"]?.bookmarked == true }
        click("Learning data & AI quotas")

        // A document that gives no stream to write to is an error, not an export.
        Robolectric.setupContentProvider(NoFileProvider::class.java, "gone")
        pick("Export JSON", Uri.parse("content://gone/learning.json"))
        waitUntil("the failed export") { shown("Required value was null.") }
        assertTrue(!shown("Learning records exported."))

        val file = Uri.parse("content://picker/learning.json")
        val written = ByteArrayOutputStream()
        shadowOf(activity.contentResolver).registerOutputStream(file, written)
        pick("Export JSON", file)
        waitUntil("the export") { shown("Learning records exported.") }
        assertTrue(JSONObject(written.toString()).getJSONArray("records").getJSONObject(0).getBoolean("bookmarked"))

        click("Clear local learning records")
        click("Clear")
        waitUntil("the cleared library") { shown("Local learning records cleared.") }
        assertEquals(emptyMap<String, Any>(), state.learningRecords)

        val backup = Uri.parse("content://picker/backup.json")
        shadowOf(activity.contentResolver).registerInputStream(backup, written.toByteArray().inputStream())
        pick("Import JSON", backup)
        waitUntil("the import") { shown("Records imported.") }
        assertEquals(true, state.learningRecords["fraction_bars"]?.bookmarked)

        val notJson = Uri.parse("content://picker/notes.txt")
        shadowOf(activity.contentResolver).registerInputStream(notJson, "not json".byteInputStream())
        pick("Import JSON", notJson)
        val refusal = runCatching { JSONObject("not json") }.exceptionOrNull()!!.message!!
        waitUntil("the refusal") { shown(refusal) }
        assertEquals(setOf("fraction_bars"), state.learningRecords.keys)
    }

    @Test
    fun usingABankedResetClearsTheWeeksQuestions() {
        val account = signIn()
        repeat(2) { account.questions += obj("id" to "q$it", "at" to System.currentTimeMillis(), "branch" to "b") }
        click("Learning data & AI quotas")
        waitUntil("the quota") { shown("2 / 40") }
        click("Use reset")
        click("Use reset", inDialog = true)
        waitUntil("the reset quota") { shown("0 / 40") }
        assertTrue(shown("Weekly quotas reset."))
        assertEquals(1, account.bankedResets.size)
    }

    private fun signIn(): Account {
        val account = s.newAccount("Ada", "ada_t", "ada@example.com", "correct horse")
        activity.lifecycleScope.launch {
            state.signIn("ada@example.com", "correct horse")
            state.signIn("ada@example.com", "correct horse", s.lastCode("ada@example.com"))
        }
        waitUntil("signed in") { state.user != null }
        return account
    }

    private fun reopen() {
        open = false
        idle()
        open = true
    }

    // Taps the button, then answers the document picker it opened with the given file.
    private fun pick(button: String, file: Uri) {
        click(button)
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, Intent().setData(file))
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun waitUntil(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (true) {
            idle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "Timed out waiting for $what; shown: ${texts()}" }
            Thread.sleep(20)
        }
    }

    private fun nodes(inDialog: Boolean = false): List<SemanticsNode> {
        idle()
        val dialog = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView
        val view = if (inDialog) checkNotNull(dialog) else dialog ?: activity.window.decorView
        return composeRoot(view)!!.semanticsOwner.getAllSemanticsNodes(mergingEnabled = false)
    }

    private fun texts(node: SemanticsNode) = node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }

    private fun texts() = nodes().flatMap { texts(it) }

    private fun shown(text: String) = text in texts()

    // The nearest clickable node holding the text.
    private fun owner(text: String, inDialog: Boolean = false): SemanticsNode {
        var node: SemanticsNode? = nodes(inDialog).firstOrNull { text in texts(it) } ?: error("No \"$text\" in ${texts()}")
        while (node != null && SemanticsActions.OnClick !in node.config) node = node.parent
        return checkNotNull(node) { "\"$text\" is not in a button" }
    }

    private fun toggle(text: String) = owner(text).config.getOrNull(SemanticsProperties.ToggleableState)

    private fun click(text: String, inDialog: Boolean = false) {
        owner(text, inDialog).config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    // A provider that has no file for any document, as for one deleted meanwhile.
    class NoFileProvider : ContentProvider() {
        override fun onCreate() = true
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor? = null
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor? = null
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    private fun composeRoot(view: View): ViewRootForTest? = view as? ViewRootForTest
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { composeRoot(group.getChildAt(it)) } }
}
