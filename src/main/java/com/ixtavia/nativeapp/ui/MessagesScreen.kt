package com.ixtavia.nativeapp.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.ixtavia.nativeapp.AppState
import com.ixtavia.nativeapp.data.MessagesPage
import com.ixtavia.nativeapp.data.SystemMessage

import kotlinx.coroutines.launch

@Composable
fun SystemMessagesPanel(
    state: AppState,
    markAllSignal: Int,
    onSignIn: () -> Unit,
    onUnreadChanged: (Int) -> Unit = {}
) {
    val strings = stringsFor(state.locale)
    val colors = axThemeColors
    var page by remember { mutableStateOf<LoadState<MessagesPage>?>(null) }
    var messages by remember { mutableStateOf(emptyList<SystemMessage>()) }
    var unread by remember { mutableIntStateOf(0) }
    var cursor by remember { mutableStateOf<String?>(null) }
    var loadingMore by remember { mutableStateOf(false) }
    var operationError by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    val userId = state.user?.id

    fun setUnread(value: Int) {
        unread = value
        state.noteSystemUnread(value)
        onUnreadChanged(value)
    }

    LaunchedEffect(userId) {
        if (state.user == null) {
            page = null
            messages = emptyList()
            setUnread(0)
            return@LaunchedEffect
        }
        page = LoadState.Loading
        runCatching { state.api.messages(null) }
            .onSuccess { value ->
                messages = value.messages.reversed()
                cursor = value.nextCursor
                page = LoadState.Ready(value)
                setUnread(value.unread)
                if (value.unread > 0) {
                    runCatching { state.api.markMessagesRead(null) }.onSuccess(::setUnread)
                }
            }
            .onFailure { page = LoadState.Failed(it.message ?: strings.errorGeneric) }
    }
    LaunchedEffect(markAllSignal) {
        if (markAllSignal <= 0 || state.user == null) return@LaunchedEffect
        operationError = null
        runCatching { state.api.markMessagesRead(null) }.onSuccess(::setUnread)
            .onFailure { operationError = it.message ?: strings.errorGeneric }
    }

    Column(Modifier.fillMaxSize()) {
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
        when (val current = page) {
            null, is LoadState.Loading -> CenteredLoading()
            is LoadState.Failed -> FailureMessage(current.message, strings.retry) {
                scope.launch {
                    page = LoadState.Loading
                    runCatching { state.api.messages(null) }
                        .onSuccess { value ->
                            messages = value.messages.reversed()
                            cursor = value.nextCursor
                            page = LoadState.Ready(value)
                            setUnread(value.unread)
                            if (value.unread > 0) {
                                runCatching { state.api.markMessagesRead(null) }.onSuccess(::setUnread)
                            }
                        }
                        .onFailure { page = LoadState.Failed(it.message ?: strings.errorGeneric) }
                }
            }
            is LoadState.Ready -> {
                if (messages.isEmpty()) EmptyMessage(strings.noMessages)
                else LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(start = 20.dp, top = 12.dp, end = 20.dp, bottom = 28.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    items(messages, key = { it.id }) { message ->
                        val colors = axThemeColors
                        Surface(
                            color = if (message.read) colors.surface else colors.accent.copy(alpha = 0.08f),
                            contentColor = colors.ink,
                            shape = RoundedCornerShape(16.dp),
                            border = BorderStroke(1.dp, colors.border),
                            modifier = Modifier.fillMaxWidth().clickable {
                                if (!message.read) {
                                    scope.launch {
                                        runCatching { state.api.markMessagesRead(listOf(message.id)) }
                                            .onSuccess(::setUnread)
                                            .onFailure { operationError = it.message ?: strings.errorGeneric }
                                    }
                                }
                            }
                        ) {
                            Column(Modifier.padding(14.dp)) {
                                Text(message.createdAt.replace("T", " ").take(16), color = colors.inkTertiary, style = MaterialTheme.typography.labelSmall)
                                Spacer(Modifier.height(6.dp))
                                Text(message.content, color = colors.ink, style = MaterialTheme.typography.bodyMedium)
                            }
                        }
                    }
                    item(key = "older") {
                        if (cursor != null) Box(Modifier.fillMaxWidth().padding(top = 6.dp), Alignment.Center) {
                            AxSecondaryButton(
                                if (loadingMore) strings.loading else strings.loadOlder,
                                onClick = {
                                    if (!loadingMore) {
                                        cursor?.let { currentCursor ->
                                            scope.launch {
                                                loadingMore = true
                                                runCatching { state.api.messages(currentCursor) }
                                                    .onSuccess { value ->
                                                        messages = value.messages.reversed() + messages
                                                        cursor = value.nextCursor
                                                    }
                                                    .onFailure { operationError = it.message ?: strings.errorGeneric }
                                                loadingMore = false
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
