/*
 * Marks one message read on the server, then passes the result to updateUnread; on failure only
 * actionError is set.
 */
package com.ixtavia.nativeapp.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.ixtavia.nativeapp.AppState
import com.ixtavia.nativeapp.data.SystemMessage
import com.ixtavia.nativeapp.data.markMessagesRead

suspend fun markMessageRead(
    state: AppState,
    message: SystemMessage,
    onUnreadChanged: (Int) -> Unit,
    unread: MutableIntState,
    strings: Strings,
    actionError: MutableState<String?>,
) {
    runCatching {
        // The id is sent as a one-element list, and anything thrown lands in onFailure, which uses
        // errorGeneric when the error has no message.
        state.api.markMessagesRead(listOf(message.id))
    }.onSuccess { result ->
        state.updateUnread(onUnreadChanged, unread, result)
    }.onFailure { error ->
        actionError.value = error.message ?: strings.errorGeneric
    }
}
