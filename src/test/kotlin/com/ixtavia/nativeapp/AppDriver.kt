package com.ixtavia.nativeapp

import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.lifecycle.ViewModelProvider
import com.ixtavia.nativeapp.data.LoginResult
import com.ixtavia.nativeapp.data.SessionUser
import com.ixtavia.nativeapp.standin.StandIn
import java.io.Closeable
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog

/**
 * Starts the stand-in and MainActivity pointed at it, and drives Compose through its semantics tree.
 * Make one per test (Robolectric gives each test fresh preferences) and close it at the end.
 */
class AppDriver : Closeable {
    val standIn: StandIn = StandIn.start(port = 0, assets = File("src/main/assets"))
    val controller: ActivityController<MainActivity>
    val activity: MainActivity
    val state: AppState

    init {
        // Api and the content updater read these when AppState is made, in MainActivity.onCreate.
        System.setProperty("ixtavia.apiBaseUrl", standIn.baseUrl)
        System.setProperty("ixtavia.contentBaseUrl", standIn.baseUrl)
        // Frames come only as the clock moves, so an endless spinner can't keep idle() busy.
        ShadowChoreographer.setPaused(true)
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
        // The view-model factory keeps the Application it was first made with, for every later test in this JVM, and
        // NativeAppModel's AppState would read that test's preferences and stores: forget it, so this test's is used.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        activity = controller.get()
        state = ViewModelProvider(activity)[NativeAppModel::class.java].state
        try {
            waitFor("the session check") { state.sessionChecked }
            settle()
        } catch (e: Throwable) {
            close()
            throw e
        }
    }

    /** Advances frames (and lets Dispatchers.IO work land) until [condition] holds; fails after [timeoutMs]. */
    fun waitFor(what: String, timeoutMs: Long = 60_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "Timed out waiting for $what; shown: ${texts()}" }
            step()
        }
    }

    /** Advances frames until what is shown stays the same for [quietMs] of real time (bounded by [timeoutMs]). */
    fun settle(quietMs: Long = 300, timeoutMs: Long = 20_000) {
        val end = System.currentTimeMillis() + timeoutMs
        var last = texts()
        var since = System.currentTimeMillis()
        while (System.currentTimeMillis() - since < quietMs && System.currentTimeMillis() < end) {
            step()
            val now = texts()
            if (now != last) { last = now; since = System.currentTimeMillis() }
        }
    }

    private fun step() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
        // Compose lays out on draw, which Robolectric never does: without this a lazy list shows no item.
        composeRoot(activity.window.decorView)?.measureAndLayoutForTest()
        Thread.sleep(5)
    }

    /** Every semantics node on screen, unmerged, in layout order. */
    fun nodes(): List<SemanticsNode> =
        composeRoot(activity.window.decorView)?.semanticsOwner?.getAllSemanticsNodes(mergingEnabled = false).orEmpty()

    /** Texts and content descriptions on screen, in layout order. */
    fun texts(): List<String> = nodes().flatMap(::labels)

    /** The node showing [text] (or described by it), or null. */
    fun find(text: String): SemanticsNode? = nodes().firstOrNull { text in labels(it) }

    /** Waits until [text] shows and returns its node. */
    fun waitForText(text: String, timeoutMs: Long = 60_000): SemanticsNode {
        waitFor("\"$text\"", timeoutMs) { find(text) != null }
        return find(text)!!
    }

    fun assertShown(text: String) = check(find(text) != null) { "\"$text\" is not shown; shown: ${texts()}" }

    fun assertNotShown(text: String) = check(find(text) == null) { "\"$text\" is shown; shown: ${texts()}" }

    /**
     * The first (or [last]) clickable node at or above one showing [text] (a label sits inside its button; a title
     * is passed over; a form's button comes after a tab of the same name).
     */
    fun clickable(text: String, last: Boolean = false): SemanticsNode {
        waitForText(text)
        val found = nodes().filter { text in labels(it) }
            .mapNotNull { node -> generateSequence(node) { it.parent }.firstOrNull { SemanticsActions.OnClick in it.config } }
        return (if (last) found.lastOrNull() else found.firstOrNull()) ?: error("Nothing clickable around \"$text\"")
    }

    fun click(text: String, last: Boolean = false) {
        checkNotNull(clickable(text, last).config[SemanticsActions.OnClick].action).invoke()
        settle()
    }

    /** Types [value] into the text field labelled [label] (the label sits inside its field). */
    fun type(label: String, value: String) {
        val field = generateSequence(waitForText(label)) { it.parent }.firstOrNull { SemanticsActions.SetText in it.config }
            ?: error("No text field around \"$label\"")
        checkNotNull(field.config[SemanticsActions.SetText].action).invoke(AnnotatedString(value))
        settle()
    }

    /** Clicks [text] in the latest dialog: an AlertDialog draws in its own window, which [nodes] does not read. */
    fun clickInDialog(text: String) {
        fun button() = ShadowDialog.getLatestDialog()?.window?.decorView?.let(::composeRoot)?.semanticsOwner
            ?.getAllSemanticsNodes(mergingEnabled = true)
            ?.firstOrNull { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text } && SemanticsActions.OnClick in n.config }
        waitFor("\"$text\" in the dialog") { button() != null }
        button()!!.config[SemanticsActions.OnClick].action!!()
        settle()
    }

    /** Scrolls the screen's lazy list to its last row until [text] shows (the list may grow meanwhile). */
    fun scrollToEnd(text: String) = waitFor("\"$text\" at the end of the list") {
        val list = nodes().first { SemanticsActions.ScrollToIndex in it.config }
        checkNotNull(list.config[SemanticsActions.ScrollToIndex].action)(list.config[SemanticsProperties.CollectionInfo].rowCount - 1)
        find(text) != null
    }

    /** Me > Settings > [row]. */
    fun openSettings(row: String) {
        click("Me")
        click("Settings")
        click(row)
    }

    /** The first view of type [T] in the activity's window. */
    inline fun <reified T : View> view(): T? = descendants(activity.window.decorView).filterIsInstance<T>().firstOrNull()

    /** The system back button. */
    fun back() {
        activity.onBackPressedDispatcher.onBackPressed()
        settle()
    }

    /**
     * Makes an account on the stand-in the way sign-up does (code, verify, register) and signs
     * the app in as it. Its password is "password123".
     */
    fun signUp(name: String = "Ada Lovelace", handle: String = "ada", email: String = "$handle@example.com"): SessionUser {
        runBlocking {
            state.api.registerCode(name, handle, email)
            val code = checkNotNull(standIn.lastCode(email))
            state.api.verifyRegistrationCode(email, code)
            state.api.register(
                JSONObject().put("name", name).put("handle", handle).put("email", email)
                    .put("code", code).put("password", "password123"),
            )
            state.refreshSession()
        }
        settle()
        return checkNotNull(state.user)
    }

    /** Signs the app in as an existing account, with the emailed code when the device is new to it. */
    fun signIn(email: String, password: String = "password123"): LoginResult = runBlocking {
        val first = state.signIn(email, password)
        if (first is LoginResult.NeedsCode) state.signIn(email, password, standIn.lastCode(email)) else first
    }

    override fun close() {
        controller.pause().stop().destroy()
        // Compose's main dispatcher is one per JVM: a dispatch still queued when Robolectric drops the
        // looper's queue leaves it stuck for every later test, so run what is queued now.
        repeat(10) { step() }
        standIn.stop()
    }
}

/** Texts and content descriptions of [node]. */
fun labels(node: SemanticsNode): List<String> =
    node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() +
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }

/** [view] and every view below it, parents first. */
fun descendants(view: View): Sequence<View> = sequenceOf(view) +
    ((view as? ViewGroup)?.let { group -> (0 until group.childCount).asSequence().flatMap { descendants(group.getChildAt(it)) } } ?: emptySequence())

fun composeRoot(view: View): ViewRootForTest? = descendants(view).filterIsInstance<ViewRootForTest>().firstOrNull()

/** A main-frame GET of [url], as a WebView hands it to its client. */
fun webRequest(url: String, gesture: Boolean) = object : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(url)
    override fun isForMainFrame() = true
    override fun isRedirect() = false
    override fun hasGesture() = gesture
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}
