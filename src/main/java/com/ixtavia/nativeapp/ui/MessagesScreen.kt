/*
 * Renders the messages area: a tab row switches between system messages and direct messages, with
 * a top-bar action that marks every system message read. The screen owns the tab choice and a
 * counter signal; the system panel turns each increase of that signal into a mark-all-read call.
 * The panel holds its page, message list, paging cursor and errors in remembered state holders,
 * which loading helpers write to. Every unread change goes through updateUnread, and the screen
 * then asks AppState to refresh its unread count.
 */
package com.ixtavia.nativeapp.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.ixtavia.nativeapp.AppState
import com.ixtavia.nativeapp.BuildConfig
import com.ixtavia.nativeapp.data.MessagesPage
import com.ixtavia.nativeapp.data.SystemMessage
import com.ixtavia.nativeapp.data.markMessagesRead

import kotlinx.coroutines.launch

/**
 * The Messages screen: system messages, and the direct-message tab, which shows conversations only
 * in builds with NATIVE_DM_QA. [peer] opens the direct tab on that person's conversation.
 */
@Composable
fun MessagesScreen(state: AppState, onBack: () -> Unit, onSignIn: () -> Unit, peer: String? = null) {
    val strings = stringsFor(state.locale)
    val scope = rememberCoroutineScope()
    // Saved across recreation, so a rotation keeps the chosen tab; a non-null peer starts on the
    // direct tab.
    var direct by rememberSaveable { mutableStateOf(peer != null) }
    // A counter rather than a flag: each tap gives a new value, for example 0 then 1 then 2, so
    // the panel's effect keyed on it runs again on every tap.
    var markAllSignal by remember { mutableIntStateOf(0) }
    Column(Modifier.fillMaxSize().background(axThemeColors.canvas)) {
        AxTopBar(strings.messages, onBack = onBack, backLabel = strings.back) {
            // Shown only where it can act: on the system tab and while signed in.
            if (!direct && state.user != null) TextButton(onClick = { markAllSignal++ }) { Text(strings.markAllRead, color = axThemeColors.gold) }
        }
        Row(Modifier.padding(horizontal = 10.dp)) {
            UnderlineTab(tr(state.locale, "System", "系统", "Sistema"), !direct) { direct = false }
            // The panel leaves composition on this tab: a signal kept over would mark all read again on return.
            UnderlineTab(tr(state.locale, "Direct", "私信", "Directos"), direct) { direct = true; markAllSignal = 0 }
        }
        // The session's unread count (the shell's badge) follows what the panel marks read.
        when {
            // The callback is not a suspend function, so refreshing the session's unread count is
            // launched in this screen's coroutine scope.
            !direct -> SystemMessagesPanel(state, markAllSignal, onSignIn) { scope.launch { state.refreshUnread() } }
            // The flag is fixed at build time, so builds without it always show the placeholder on
            // the direct tab. Signed out on the direct tab, no branch matches and nothing renders
            // below the tabs.
            !BuildConfig.NATIVE_DM_QA -> EmptyMessage(strings.directMessages)
            state.user != null -> DirectMessagesPanel(state, peer)
        }
    }
}

/** Sets the panel's unread count, the app's system badge and the caller's callback together. */
internal fun AppState.updateUnread(onUnreadChanged: (Int) -> Unit, unread: MutableIntState, value: Int) {
    // The order does not matter here: all three receive the same value.
    unread.intValue = value
    noteSystemUnread(value)
    onUnreadChanged(value)
}

/**
 * Shows a sign-in prompt when signed out; otherwise a loading, failure or ready state for the
 * system message list, with a row for loading older pages while a cursor exists.
 */
@Composable
fun SystemMessagesPanel(
    state: AppState,
    markAllSignal: Int,
    onSignIn: () -> Unit,
    onUnreadChanged: (Int) -> Unit = {}
) {
    val strings = stringsFor(state.locale)
    val colors = axThemeColors
    // Each value is kept as a State holder and also read through a delegate, so the helpers can
    // write to it and the UI still recomposes.
    val pageState = remember { mutableStateOf<LoadState<MessagesPage>?>(null) }
    var page by pageState
    val messagesState = remember { mutableStateOf(emptyList<SystemMessage>()) }
    var messages by messagesState
    val unread = remember { mutableIntStateOf(0) }
    val cursorState = remember { mutableStateOf<String?>(null) }
    val cursor by cursorState
    val loadingMoreState = remember { mutableStateOf(false) }
    val loadingMore by loadingMoreState
    val operationErrorState = remember { mutableStateOf<String?>(null) }
    var operationError by operationErrorState
    val scope = rememberCoroutineScope()

    // Keyed on the user id, so signing in, signing out or switching accounts reloads the list.
    // Signing out clears the list and sets the unread count to zero.
    LaunchedEffect(state.user?.id) {
        if (state.user == null) {
            page = null
            messages = emptyList()
            state.updateUnread(onUnreadChanged, unread, 0)
            return@LaunchedEffect
        }
        refreshMessages(pageState, state, messagesState, cursorState, onUnreadChanged, unread, strings)
    }
    LaunchedEffect(markAllSignal) {
        // Zero is the resting value, so on first composition nothing is marked. The sign-in check
        // stops a call being made without a user.
        if (markAllSignal <= 0 || state.user == null) return@LaunchedEffect
        operationError = null
        // A null argument marks every message read. On success the returned count becomes the new
        // unread total.
        runCatching { state.api.markMessagesRead(null) }.onSuccess { state.updateUnread(onUnreadChanged, unread, it) }
            .onFailure { operationError = it.message ?: strings.errorGeneric }
    }

    Column(Modifier.fillMaxSize()) {
        // The early return skips the error line and the list entirely for signed-out users.
        if (state.user == null) {
            AxFrameCard(Modifier.padding(20.dp)) {
                Text(strings.signInHint, color = colors.inkSecondary, style = MaterialTheme.typography.bodyMedium)
                Spacer(Modifier.height(14.dp))
                AxPrimaryButton(strings.signIn, onSignIn)
            }
            return@Column
        }
        operationError?.let {
            Text(it, Modifier.padding(horizontal = 20.dp, vertical = 6.dp), color = colors.danger, style = MaterialTheme.typography.bodySmall)
        }
        // A null page, the state before the first load finishes, shows the same spinner as
        // Loading.
        when (val current = page) {
            null, is LoadState.Loading -> CenteredLoading()
            is LoadState.Failed -> FailureMessage(current.message, strings.retry) {
                scope.launch { refreshMessages(pageState, state, messagesState, cursorState, onUnreadChanged, unread, strings) }
            }
            is LoadState.Ready -> {
                if (messages.isEmpty()) EmptyMessage(strings.noMessages)
                else LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(start = 20.dp, top = 12.dp, end = 20.dp, bottom = 28.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Built once per list build; it returns a row renderer that is called with the
                    // item scope and the index.
                    val row = SystemMessageItem(messages, scope, state, onUnreadChanged, strings, unread, operationErrorState)
                    // Keys are message ids, so ids must be unique in the list, or LazyColumn will
                    // throw.
                    items(messages.size, key = { messages[it].id }) { row(this, it) }
                    item(key = "older") {
                        // A null cursor means there are no older pages, so the item stays empty.
                        if (cursor != null) Box(Modifier.fillMaxWidth().padding(top = 6.dp), Alignment.Center) {
                            AxSecondaryButton(
                                if (loadingMore) strings.loading else strings.loadOlder,
                                onClick = {
                                    if (!loadingMore) {
                                        // The cursor is read at click time, and the loadingMore
                                        // check stops a second load of the same page.
                                        cursor?.let { currentCursor ->
                                            scope.launch {
                                                loadOlderMessages(loadingMoreState, state, currentCursor, messagesState, cursorState, strings, operationErrorState)
                                            }
                                        }
                                    }
                                },
                                enabled = !loadingMore
                            )
                        }
                    }
                }
            }
        }
    }
}
