/*
 * Runs the whole UI as one composable that keeps navigation as a list of screens in remembered
 * state and always draws the last entry. Background work runs in LaunchedEffects: a session
 * refresh on entry, a course update check and a one-minute polling loop both tied to the STARTED
 * lifecycle, and routing for tapped notifications. Screens that need an account go through
 * openSignedIn, which parks the target in pendingAfterLogin and pushes Login, and Login's onDone
 * swaps itself for that target. popScreen clears the parked target and pops, and openCourse builds
 * a Lesson entry from a Course.
 */
package com.ixtavia.nativeapp.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import com.ixtavia.nativeapp.AppState
import com.ixtavia.nativeapp.BuildConfig
import com.ixtavia.nativeapp.data.Course
import kotlinx.coroutines.delay

/**
 * The app's shell: a back stack of screens over the Forum, Lessons and Me tabs.
 */
@Composable
fun IxtaViaApp(state: AppState) {
    // Starts on the Lessons tab. Every write assigns a new list instead of mutating one, so
    // Compose sees the change and recomposes. last() below throws on an empty list, so each write
    // must leave at least one screen.
    val backStack = remember { mutableStateOf<List<Screen>>(listOf(Screen.Lessons)) }
    // Holds at most one screen waiting for sign-in. It is cleared by tab taps, by notification
    // routing, by popScreen and by Login's onDone, so a stale target cannot reappear after a later
    // sign-in.
    val pendingAfterLogin = remember { mutableStateOf<Screen?>(null) }
    // Read once per composition. The when block below dispatches on it, and the lambdas built
    // there capture this value.
    val current = backStack.value.last()
    // Recomputed on each recomposition from state.locale, so a language change relabels the tabs
    // and titles.
    val strings = stringsFor(state.locale)
    val colors = axThemeColors
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Direct messages are off in this build, so only system messages count then.
    val unread = if (BuildConfig.NATIVE_DM_QA) state.totalUnread else state.systemUnread

    // Opens a screen that needs an account, or Login first; Login's onDone continues to it.
    fun openSignedIn(screen: Screen) {
        // A signed-in user gets the screen pushed directly.
        if (state.user != null) {
            backStack.value += screen
        } else {
            // The target is parked before Login is pushed, so Login's onDone can find it. For
            // example, a signed-out tap on Friends turns [Me] into [Me, Login] with Friends
            // pending, and a sign-in then gives [Me, Friends].
            pendingAfterLogin.value = screen
            backStack.value += Screen.Login
        }
    }

    // The Unit key runs this once when the app enters composition, not on every recomposition.
    LaunchedEffect(Unit) { state.refreshSession() }
    // repeatOnLifecycle runs the check again each time the app returns to STARTED and cancels it
    // when the app stops.
    LaunchedEffect(Unit) { lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) { state.checkCourseUpdates() } }
    // The catalog's earlier-grade fold and the lesson's reading report follow the account's personalization.
    LaunchedEffect(state.user?.id) { state.refreshPersonalization() }
    // Polls only while the app is in front, and again at once when the account changes.
    LaunchedEffect(state.user?.id) {
        // Because user id is the key, signing in or out cancels the old loop and starts a new one,
        // which polls at once.
        lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            // The loop ends only by cancellation: when the lifecycle drops below STARTED, or when
            // the key changes. delay is the suspension point where that cancellation takes effect.
            while (true) {
                state.pollNotifications()
                state.refreshUnread()
                state.refreshSystemUnread()
                // Waits 60,000 ms, one minute, between rounds. The first round runs without
                // waiting.
                delay(60_000)
            }
        }
    }
    // A tapped notification names its account; waits for the session check before deciding.
    LaunchedEffect(state.notificationRoute, state.sessionChecked) {
        // A null route means no notification is waiting to be handled.
        val route = state.notificationRoute ?: return@LaunchedEffect
        // Returns early while the session is unchecked. sessionChecked is a key, so the effect
        // runs again once it turns true, and the route stays stored until then.
        if (!state.sessionChecked) return@LaunchedEffect
        // Navigation happens only when the route matches the signed-in user's id. A route for any
        // other account is dropped without moving.
        if (route == state.user?.id) {
            pendingAfterLogin.value = null
            // Replaces the whole stack, so back from Messages lands on the Me tab. With two
            // entries, the bottom bar stays hidden.
            backStack.value = listOf(Screen.Me, Screen.Messages)
        }
        // Cleared in both cases so the same tap is not handled twice. Clearing changes a key, so
        // the effect restarts and stops at the null check.
        state.notificationRoute = null
    }

    // Enabled only while more than one screen is stacked. At a tab root, system back falls through
    // to the default handling.
    BackHandler(enabled = backStack.value.size > 1, onBack = PopAfterLogin19(pendingAfterLogin, backStack))
    // Rebuilt on each composition. Only the Me tab carries a badge, fed by unread.
    val tabs = listOf(
        NavDestination(Screen.Forum, strings.forumTitle, AppSymbols.forum),
        NavDestination(Screen.Lessons, strings.lessonsTitle, AppSymbols.library),
        NavDestination(Screen.Me, strings.meTitle, Icons.Outlined.Person, badge = unread),
    )
    Scaffold(
        containerColor = colors.canvas,
        bottomBar = {
            // The bar stands under the tabs' own screens; pushed screens have their back button.
            if (backStack.value.size == 1) {
                NavigationBar(containerColor = colors.core) {
                    for (tab in tabs) {
                        // Selection compares the stack's first entry. A tap always resets the
                        // stack to that single tab and drops any pending target, so tapping the
                        // current tab from [Forum] leaves [Forum].
                        NavigationBarItem(
                            selected = backStack.value.first() == tab.screen,
                            onClick = {
                                pendingAfterLogin.value = null
                                backStack.value = listOf(tab.screen)
                            },
                            icon = {
                                BadgedBox(badge = { if (tab.badge > 0) Badge { Text(tab.badge.toString()) } }) {
                                    // The icon has a null description because the label names the
                                    // item. The badge number appears only when the count is above
                                    // zero.
                                    Icon(tab.icon, contentDescription = null)
                                }
                            },
                            label = { Text(tab.label) },
                            colors = NavigationBarItemDefaults.colors(
                                selectedIconColor = colors.ink,
                                selectedTextColor = colors.ink,
                                indicatorColor = colors.goldSoft,
                                unselectedIconColor = colors.muted,
                                unselectedTextColor = colors.muted,
                            ),
                        )
                    }
                }
            }
        },
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding).consumeWindowInsets(padding).imePadding()) {
            // Each Screen case maps to one composable and wires its callbacks to stack edits.
            // Pushes use += or explicit concatenation, and both produce a new list.
            when (current) {
                // After sign-in the Login screen gives way to the screen that waited for it, if any.
                Screen.Login -> LoginScreen(state, onBack = PopAfterLogin24(pendingAfterLogin, backStack), onDone = {
                    backStack.value = backStack.value.dropLast(1) + listOfNotNull(pendingAfterLogin.value)
                    pendingAfterLogin.value = null
                })
                // onSignIn pushes Login without a pending target, so after sign-in Login's onDone
                // just drops back to Me.
                Screen.Me -> MeScreen(
                    state = state,
                    unreadMessages = unread,
                    onSignIn = { backStack.value += Screen.Login },
                    onOpenMessages = { openSignedIn(Screen.Messages) },
                    onOpenSettings = { backStack.value += Screen.Settings },
                    onOpenFriends = { openSignedIn(Screen.Friends) },
                    onEditProfile = { openSignedIn(Screen.EditProfile) },
                    onOpenPublicProfile = { backStack.value += Screen.PublicProfile(it) },
                    onOpenLesson = OpenCourseAction(state.locale, current, backStack),
                    onOpenManagement = { openSignedIn(Screen.Management) },
                    onOpenTracking = { openSignedIn(Screen.Tracking()) },
                )
                // Messages and Conversation share MessagesScreen. Only Conversation passes a peer
                // handle.
                Screen.Messages -> MessagesScreen(
                    state,
                    onBack = PopAfterLogin33(pendingAfterLogin, backStack),
                    onSignIn = { backStack.value += Screen.Login },
                )
                // Opens on the direct tab, which holds the conversation only in builds with NATIVE_DM_QA.
                is Screen.Conversation -> MessagesScreen(
                    state,
                    onBack = PopAfterLogin33(pendingAfterLogin, backStack),
                    onSignIn = { backStack.value += Screen.Login },
                    peer = current.handle,
                )
                // Forum pushes posts, profiles and the writer without an account check. Each of
                // those screens gets its own onSignIn to push Login when needed.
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
                // In this composable, Management is reached only through openSignedIn from Me, so
                // a user was present when it opened.
                Screen.Management -> ManagementScreen(
                    state,
                    onBack = PopAfterLogin28(pendingAfterLogin, backStack),
                    onSignIn = { backStack.value = backStack.value + Screen.Login },
                    onOpenProfile = { backStack.value = backStack.value + Screen.PublicProfile(it) },
                    onOpenPost = { backStack.value = backStack.value + Screen.Post(it) },
                )
                // Message opens the conversation in Messages' direct tab, which says when it is off in this build.
                Screen.Friends -> FriendsScreen(
                    state,
                    onBack = PopAfterLogin24(pendingAfterLogin, backStack),
                    onSignIn = { backStack.value += Screen.Login },
                    onMessage = { backStack.value += Screen.Conversation(it) },
                    onOpenProfile = { backStack.value += Screen.PublicProfile(it) },
                )
                is Screen.PublicProfile -> PublicProfileScreen(
                    state,
                    current.handle,
                    onBack = PopAfterLogin26(pendingAfterLogin, backStack),
                    onSignIn = { backStack.value += Screen.Login },
                    onOpenPost = { backStack.value += Screen.Post(it) },
                    onOpenAnotherProfile = { backStack.value += Screen.PublicProfile(it) },
                )
                Screen.EditProfile -> EditProfileScreen(
                    state,
                    onBack = PopAfterLogin28(pendingAfterLogin, backStack),
                    onSignIn = { backStack.value += Screen.Login },
                )
                // Security, devices, profile editing and tracking go through openSignedIn.
                // Policies open without an account.
                Screen.Settings -> SettingsScreen(
                    state,
                    onBack = PopAfterLogin56(pendingAfterLogin, backStack),
                    onSignIn = { backStack.value += Screen.Login },
                    onOpenSecurity = { openSignedIn(Screen.AccountSecurity) },
                    onOpenDevices = { openSignedIn(Screen.Devices) },
                    onOpenPolicies = { backStack.value += Screen.Policies },
                    onEditProfile = { openSignedIn(Screen.EditProfile) },
                    onOpenTracking = { openSignedIn(Screen.Tracking()) },
                )
                Screen.Policies -> PolicyLinksScreen(state, onBack = PopAfterLogin59(pendingAfterLogin, backStack))
                is Screen.Tracking -> NativeTrackingWebView(
                    state, current.path, onClose = PopAfterLogin24(pendingAfterLogin, backStack),
                    onOpenLesson = { id ->
                        // The page names a lesson by id; the bundled catalog gives its title.
                        val course = state.offline?.catalog(state.locale)?.find { it.id == id }
                        if (course != null) OpenCourseFromPageAction(state.locale, current, backStack)(course)
                        else backStack.value += if (id == "lab/chemistry") Screen.ChemistryLab else Screen.Lesson(id, id, allowOffline = false)
                    },
                )
                Screen.AccountSecurity -> AccountSecurityScreen(
                    state, onBack = PopAfterLogin28(pendingAfterLogin, backStack),
                    onOpenVerification = { backStack.value += Screen.Verification },
                )
                // Verification is pushed only from AccountSecurity, on top of it.
                Screen.Verification -> VerificationScreen(state, onBack = PopAfterLogin33(pendingAfterLogin, backStack))
                Screen.Devices -> DevicesScreen(state, onBack = PopAfterLogin26(pendingAfterLogin, backStack))
                // onOpenTracking pushes tracking with no account check. onSignIn routes through
                // openSignedIn, so a signed-out tap reaches tracking after sign-in.
                Screen.Lessons -> CatalogScreen(
                    state,
                    onOpenLesson = OpenCourseAction(state.locale, current, backStack),
                    onOpenChemistryLab = { backStack.value += Screen.ChemistryLab },
                    // The tracking chip asks for sign-in only while signed out; tracking opens after it.
                    onSignIn = { openSignedIn(Screen.Tracking()) },
                    onOpenTracking = { backStack.value += Screen.Tracking() },
                )
                is Screen.Lesson, Screen.ChemistryLab -> {
                    // The chemistry lab is the lesson viewer on the lab's page, never offline.
                    val lesson = current as? Screen.Lesson
                    // For ChemistryLab the lesson is null, so the id falls back to the lab path
                    // and the title to the localised lab name. The `== true` checks turn null
                    // flags into false.
                    LessonWebViewScreen(
                        state,
                        lesson?.courseId ?: "lab/chemistry",
                        lesson?.title ?: tr(state.locale, "General Chemistry Laboratory", "普通化学自由实验室", "Laboratorio de Química General"),
                        lesson?.allowOffline == true,
                        lesson?.preferOnline == true,
                        onOpenCourse = OpenCourseFromPageAction(state.locale, current, backStack),
                        onBack = PopAfterLogin24(pendingAfterLogin, backStack),
                        // Login gives way to the lesson, still under it.
                        onNeedSignIn = { backStack.value += Screen.Login },
                        onOpenTracking = { path -> backStack.value += Screen.Tracking(path) },
                    )
                }
            }
        }
    }
}

/**
 * Drops the top screen; leaving it also drops a screen that waited for sign-in.
 */
internal fun popScreen(pendingAfterLogin: MutableState<Screen?>, backStack: MutableState<List<Screen>>) {
    // Cleared even when nothing is popped, so leaving always forgets a screen that waited for
    // sign-in.
    pendingAfterLogin.value = null
    // The size guard keeps the root screen. At size 1 this call changes only the pending target.
    if (backStack.value.size > 1) backStack.value = backStack.value.dropLast(1)
}

/**
 * Opens a course's lesson; a lesson opened from another lesson replaces it.
 */
internal fun openCourse(
    locale: String,
    current: Screen,
    backStack: MutableState<List<Screen>>,
    course: Course,
) {
    // Offline use is allowed only when access is exactly "open". The title is fixed in the entry
    // at open time, so a later locale change does not retitle a lesson already on the stack.
    val lesson = Screen.Lesson(course.id, course.displayTitle(locale), allowOffline = course.access == "open")
    // From a lesson, [Lessons, Lesson A] becomes [Lessons, Lesson B], so back returns to the
    // catalog, not to A. From any other screen the lesson is pushed, so [Lessons] becomes
    // [Lessons, Lesson B].
    backStack.value = if (current is Screen.Lesson) backStack.value.dropLast(1) + lesson else backStack.value + lesson
}
