/*
 * Reloads messages from no cursor, moving pageState from Loading to Ready or Failed. On success it
 * replaces the list with the reversed page, stores nextCursor and updates the unread count from
 * the page.
 */
package com.ixtavia.nativeapp.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.ixtavia.nativeapp.AppState
import com.ixtavia.nativeapp.data.MessagesPage
import com.ixtavia.nativeapp.data.SystemMessage
import com.ixtavia.nativeapp.data.messages

suspend fun refreshMessages(
    pageState: MutableState<LoadState<MessagesPage>?>,
    state: AppState,
    messages: MutableState<List<SystemMessage>>,
    cursor: MutableState<String?>,
    onUnreadChanged: (Int) -> Unit,
    unread: MutableIntState,
    strings: Strings,
) {
    pageState.value = LoadState.Loading
    runCatching {
        // Null means no cursor, unlike loadOlderMessages, which passes one.
        state.api.messages(null)
    }.onSuccess { page ->
        messages.value = page.messages.reversed()
        cursor.value = page.nextCursor
        pageState.value = LoadState.Ready(page)
        // Unread is updated last, after the list, cursor and Ready state are set.
        state.updateUnread(onUnreadChanged, unread, page.unread)
    }.onFailure { error ->
        pageState.value = LoadState.Failed(error.message ?: strings.errorGeneric)
    }
}
