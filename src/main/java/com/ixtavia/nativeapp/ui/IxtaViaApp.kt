package com.ixtavia.nativeapp.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.ixtavia.nativeapp.AppState
import com.ixtavia.nativeapp.data.Course

/**
 * The app's shell: a back stack of screens over the Forum, Lessons and Me tabs.
 */
@Composable
fun IxtaViaApp(state: AppState) {
    val backStack = remember { mutableStateOf<List<Screen>>(listOf(Screen.Lessons)) }
    val pendingAfterLogin = remember { mutableStateOf<Screen?>(null) }
    val current = backStack.value.last()
    BackHandler(enabled = backStack.value.size > 1, onBack = PopAfterLogin19(pendingAfterLogin, backStack))
    Scaffold(containerColor = axThemeColors.canvas) { padding ->
        Box(Modifier.fillMaxSize().padding(padding)) {
            when (current) {
                is Screen.Tracking -> NativeTrackingWebView(
                    state, current.path, onClose = PopAfterLogin24(pendingAfterLogin, backStack),
                    onOpenLesson = { id ->
                        // The page names a lesson by id; the bundled catalog gives its title.
                        val course = state.offline?.catalog(state.locale)?.find { it.id == id }
                        if (course != null) OpenCourseAction16(state.locale, current, backStack)(course)
                        else backStack.value += if (id == "lab/chemistry") Screen.ChemistryLab else Screen.Lesson(id, id, allowOffline = false)
                    },
                )
                Screen.Devices -> DevicesScreen(state, onBack = PopAfterLogin26(pendingAfterLogin, backStack))
                else -> Unit
            }
        }
    }
}

/**
 * Drops the top screen; leaving it also drops a screen that waited for sign-in.
 */
internal fun `IxtaViaApp$pop`(pendingAfterLogin: MutableState<Screen?>, backStack: MutableState<List<Screen>>) {
    pendingAfterLogin.value = null
    if (backStack.value.size > 1) backStack.value = backStack.value.dropLast(1)
}

/**
 * Opens a course's lesson; a lesson opened from another lesson replaces it.
 */
internal fun `IxtaViaApp$openCourse`(
    locale: String,
    current: Screen,
    backStack: MutableState<List<Screen>>,
    course: Course,
) {
    val lesson = Screen.Lesson(course.id, course.displayTitle(locale), allowOffline = course.access == "open")
    backStack.value = if (current is Screen.Lesson) backStack.value.dropLast(1) + lesson else backStack.value + lesson
}
