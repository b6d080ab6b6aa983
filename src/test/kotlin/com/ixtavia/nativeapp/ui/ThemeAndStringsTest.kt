/*
 * Checks the shared theme and string tables without the app shell: a plain Robolectric activity
 * hosts only IxtaViaTheme and AxTopBar. The locale lives in Compose state, so assigning it
 * recomposes the bar, and shownTexts reads the semantics tree after each change to see which
 * language's labels are on screen.
 */
package com.ixtavia.nativeapp.ui

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.getAllSemanticsNodes
import com.ixtavia.nativeapp.composeRoot
import com.ixtavia.nativeapp.labels
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ThemeAndStringsTest {
    @Test
    fun topBarFollowsTheLanguageAndDarkThemeUsesTheDarkPalette() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        var locale by mutableStateOf("en")
        var background = Color.Unspecified
        var canvas = Color.Unspecified
        activity.setContent {
            // The theme's colors are copied into the outer vars during composition, where they can
            // be read, and compared once setContent has run.
            IxtaViaTheme(darkTheme = true) {
                background = MaterialTheme.colorScheme.background
                canvas = axThemeColors.canvas
                val strings = stringsFor(locale)
                AxTopBar(strings.me, onBack = {}, backLabel = strings.back)
            }
        }
        assertEquals(listOf("Back", "Me"), shownTexts(activity))
        assertEquals(StudioCanvasDark, background)
        assertEquals(StudioCanvasDark, canvas)

        locale = "zh"
        assertEquals(listOf("返回", "我的"), shownTexts(activity))
        locale = "es"
        assertEquals(listOf("Volver", "Perfil"), shownTexts(activity))
    }

    // Texts and content descriptions on screen, in layout order.
    private fun shownTexts(activity: ComponentActivity): List<String> {
        // Idling the main looper runs the recomposition that assigning the locale only schedules;
        // without it the previous language's labels would still be read.
        shadowOf(Looper.getMainLooper()).idle()
        val root = composeRoot(activity.window.decorView)!!
        // Reading unmerged nodes keeps the back label and the title as separate entries, in tree
        // order.
        return root.semanticsOwner.getAllSemanticsNodes(mergingEnabled = false).flatMap(::labels)
    }
}
