/*
 * Drives each Settings section for a signed-up account and checks the effect on app.state, on the
 * window or on the account held by app.standIn. The local signUp helper returns the server's
 * Account, so tests can poll its fields while the app saves. pick answers whichever document
 * picker the last click started. Export and import go through content URIs registered on
 * Robolectric's content resolver, and NoFileProvider supplies a document that cannot be opened.
 */
package com.ixtavia.nativeapp.ui

import android.Manifest
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.state.ToggleableState
import androidx.core.view.WindowCompat
import com.ixtavia.nativeapp.AppDriver
import com.ixtavia.nativeapp.data.LessonPreferences
import com.ixtavia.nativeapp.standin.Account
import com.ixtavia.nativeapp.standin.obj
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {
    private val app = AppDriver()

    @After fun close() = app.close()

    @Test
    fun aLanguageRelabelsTheAppAndIsSavedToTheAccountAndTheDarkThemeApplies() {
        val account = signUp()
        app.openSettings("Appearance & language")
        // Choosing Español relabels the screen at once, and the locale is saved to the account
        // separately, which is why it is polled.
        app.click("Español")
        app.waitForText("Ajustes")
        app.waitFor("the saved locale") { account.locale == "es" }

        // A true value means the status bar is set for a light background, as it is before Oscuro
        // is chosen.
        val bars = WindowCompat.getInsetsController(app.activity.window, app.activity.window.decorView)
        assertTrue(bars.isAppearanceLightStatusBars)
        app.click("Oscuro")
        assertFalse(bars.isAppearanceLightStatusBars)
        app.back()
        // Two backs leave the section and then Settings, landing on the profile screen, now in
        // Spanish.
        app.back()
        app.assertShown("Perfil")
    }

    @Test
    fun notificationsAskForThePermissionAndTheViewSettingsResetToTheirDefaults() {
        signUp()
        app.openSettings("New-message notifications")
        // Opening the switch requests POST_NOTIFICATIONS. The grant is then fed back by hand
        // through onRequestPermissionsResult with the same request code.
        val asked = shadowOf(app.activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), asked.requestedPermissions.toList())
        shadowOf(app.activity.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        app.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        app.settle()
        // The switch reads On only after the grant has reached the activity.
        assertEquals(ToggleableState.On, toggle("New-message notifications"))

        app.click("3D view & assistant")
        app.click("Auto-rotate 3D models")
        // autoRotate changes in app.state right after the click. Reset brings back a
        // default-constructed LessonPreferences.
        assertTrue(app.state.lessonPreferences.autoRotate)
        app.click("Reset view settings")
        assertEquals(LessonPreferences(), app.state.lessonPreferences)
    }

    @Test
    fun thePrivacySwitchesChangeTheAccountAndShowTheSameAfterReopening() {
        val account = signUp()
        app.openSettings("Privacy & personalization")
        // The switches stay disabled until the preferences load, and a click on a disabled switch
        // is ignored.
        app.waitFor("the loaded preferences") { SemanticsProperties.Disabled !in app.clickable("Fold earlier-grade courses").config }
        app.click("Fold earlier-grade courses")
        // foldEarlier starts true, so one click turns it off.
        app.waitFor("the saved preference") { !account.preferences.getBoolean("foldEarlier") }
        app.click("Prefer publications in my language")
        app.waitFor("the switch on") { toggle("Prefer publications in my language") == ToggleableState.On }
        // hideOtherLanguage is the account field behind this switch.
        assertTrue(account.hideOtherLanguage)

        // The switch starts On only once the subscription has been read.
        app.waitFor("the subscription read") { toggle("Announcement emails") == ToggleableState.On }
        app.click("Announcement emails")
        app.waitFor("the unsubscribed account") { !account.emailSubscribed }

        app.back()
        app.back()
        app.click("Settings")
        app.click("Privacy & personalization")
        // On reopening, the switch is enabled only after the subscription is read again, so Off
        // here comes from the server, not from the old screen.
        app.waitFor("the subscription read again") { SemanticsProperties.Disabled !in app.clickable("Announcement emails").config }
        assertEquals(ToggleableState.Off, toggle("Announcement emails"))
    }

    @Test
    fun exportClearAndImportOfTheLearningRecordsAndANonJsonFileRefused() {
        // There is no sign-up here: the bookmark is a local record, and that record is what gets
        // exported.
        runBlocking { app.state.toggleCourseBookmark("fraction_bars") }
        app.openSettings("Learning data & AI quotas")

        // A document that gives no stream to write to is an error, not an export.
        Robolectric.setupContentProvider(NoFileProvider::class.java, "gone")
        pick("Export JSON", Uri.parse("content://gone/learning.json"))
        // The failure is shown as its message, and no success notice follows.
        app.waitForText("Required value was null.")
        app.assertNotShown("Learning records exported.")

        val file = Uri.parse("content://picker/learning.json")
        val written = ByteArrayOutputStream()
        // Anything written to this uri ends up in written, and the import later reads those same
        // bytes.
        shadowOf(app.activity.contentResolver).registerOutputStream(file, written)
        pick("Export JSON", file)
        app.waitForText("Learning records exported.")
        // The first exported record carries the bookmark made at the start.
        assertTrue(JSONObject(written.toString()).getJSONArray("records").getJSONObject(0).getBoolean("bookmarked"))

        app.click("Clear local learning records")
        app.clickInDialog("Clear")
        app.waitForText("Local learning records cleared.")
        // Clearing empties the records in app.state as well as on screen.
        assertEquals(emptyMap<String, Any>(), app.state.learningRecords)

        val backup = Uri.parse("content://picker/backup.json")
        // The export's own bytes serve as the backup, so the round trip restores the bookmark.
        shadowOf(app.activity.contentResolver).registerInputStream(backup, written.toByteArray().inputStream())
        pick("Import JSON", backup)
        app.waitForText("Records imported.")
        assertEquals(true, app.state.learningRecords["fraction_bars"]?.bookmarked)

        val notJson = Uri.parse("content://picker/notes.txt")
        shadowOf(app.activity.contentResolver).registerInputStream(notJson, "not json".byteInputStream())
        pick("Import JSON", notJson)
        // The expected text is the exception message org.json gives for the same input, so the
        // check follows that library's wording.
        app.waitForText(runCatching { JSONObject("not json") }.exceptionOrNull()!!.message!!)
        // The failed import leaves the restored fraction_bars record in place.
        assertEquals(setOf("fraction_bars"), app.state.learningRecords.keys)
    }

    @Test
    fun usingABankedResetClearsTheWeeksQuestions() {
        val account = signUp()
        // Two questions stamped now count against the weekly quota, which gives 2 / 40 on screen.
        repeat(2) { account.questions += obj("id" to "q$it", "at" to System.currentTimeMillis(), "branch" to "b") }
        app.openSettings("Learning data & AI quotas")
        app.waitForText("2 / 40")
        app.click("Use reset")
        app.clickInDialog("Use reset")
        app.waitForText("0 / 40")
        app.assertShown("Weekly quotas reset.")
        // Using a reset adds one entry to the account's bankedResets.
        assertEquals(1, account.bankedResets.size)
    }

    @Test
    fun aPolicyOpensOnTheSiteInTheChosenLanguageAndSignOutEndsTheSession() {
        val account = signUp()
        app.openSettings("Policies & about")
        app.click("Privacy policy")
        // The policy opens outside the app through an intent whose data is the site's privacy URL.
        assertEquals("https://site.example/policies/privacy", shadowOf(app.activity).nextStartedActivity.dataString)

        app.click("Sign out")
        app.clickInDialog("Sign out")
        app.waitFor("the signed-out app") { app.state.user == null }
        app.waitForText("Appearance & language")
        // The comparison is by identity: no session left on the server belongs to this Account
        // object.
        assertTrue(app.standIn.sessions.values.none { it.account === account })
    }

    private fun signUp(): Account {
        val user = app.signUp()
        // The match is by id, so the Account returned is the server's own object, which tests can
        // poll.
        return app.standIn.accounts.first { it.id == user.id }
    }

    // Taps the button, then answers the document picker it opened with the given file.
    private fun pick(button: String, file: Uri) {
        app.click(button)
        // This takes the last activity started for a result, so the click must have launched the
        // picker.
        val request = shadowOf(app.activity).nextStartedActivityForResult.intent
        shadowOf(app.activity).receiveResult(request, Activity.RESULT_OK, Intent().setData(file))
        app.settle()
    }

    /**
     * The result is null when the node has no toggle state.
     */
    private fun toggle(text: String) = app.clickable(text).config.getOrNull(SemanticsProperties.ToggleableState)

    // A provider that has no file for any document, as for one deleted meanwhile.
    class NoFileProvider : ContentProvider() {
        override fun onCreate() = true
        // Returning null gives the export no stream to write to, which is the failure the test
        // expects.
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor? = null
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor? = null
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, s: String?, a: Array<String>?) = 0
    }
}
