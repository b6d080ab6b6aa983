package com.ixtavia.nativeapp.ui

import androidx.compose.runtime.MutableState
import com.ixtavia.nativeapp.AppState
import com.ixtavia.nativeapp.data.SystemMessage
import com.ixtavia.nativeapp.data.messages

suspend fun loadOlderMessages(
    loadingOlder: MutableState<Boolean>,
    state: AppState,
    before: String,
    messages: MutableState<List<SystemMessage>>,
    cursor: MutableState<String?>,
    strings: Strings,
    actionError: MutableState<String?>,
) {
    // Set before the request and cleared at the end after either success or failure.
    loadingOlder.value = true
    runCatching {
        state.api.messages(before)
    }.onSuccess { page ->
        messages.value = page.messages.reversed() + messages.value
        // Each page is reversed, as in refreshMessages, so the older page goes before the current
        // list. The new cursor replaces the old one.
        cursor.value = page.nextCursor
    }.onFailure { error ->
        actionError.value = error.message ?: strings.errorGeneric
    }
    loadingOlder.value = false
}
