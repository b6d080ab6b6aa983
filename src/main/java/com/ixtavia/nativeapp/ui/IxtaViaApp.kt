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
                Screen.Forum -> ForumScreen(
                    state,
                    onOpenPost = { backStack.value = backStack.value + Screen.Post(it) },
                    onOpenProfile = { backStack.value = backStack.value + Screen.PublicProfile(it) },
                    onNewPost = { backStack.value = backStack.value + Screen.NewPost(kind = it) },
                    onSignIn = { backStack.value = backStack.value + Screen.Login },
                )
                is Screen.Post -> PostScreen(
                    state,
                    current.id,
                    onBack = PopAfterLogin24(pendingAfterLogin, backStack),
                    onSignIn = { backStack.value = backStack.value + Screen.Login },
                    onOpenProfile = { backStack.value = backStack.value + Screen.PublicProfile(it) },
                    onOpenPost = { backStack.value = backStack.value + Screen.Post(it) },
                )
                // A published post replaces the writer with the reader.
                is Screen.NewPost -> NewPostScreen(
                    state,
                    onBack = PopAfterLogin26(pendingAfterLogin, backStack),
                    onPublished = { backStack.value = backStack.value.dropLast(1) + Screen.Post(it) },
                    onSignIn = { backStack.value = backStack.value + Screen.Login },
                    editPostId = current.editPostId,
                    language = current.language,
                    kind = current.kind,
                )
                Screen.Management -> ManagementScreen(
                    state,
                    onBack = PopAfterLogin28(pendingAfterLogin, backStack),
                    onSignIn = { backStack.value = backStack.value + Screen.Login },
                    onOpenProfile = { backStack.value = backStack.value + Screen.PublicProfile(it) },
                    onOpenPost = { backStack.value = backStack.value + Screen.Post(it) },
                )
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
