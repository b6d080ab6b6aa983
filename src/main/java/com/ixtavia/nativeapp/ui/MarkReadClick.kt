package com.ixtavia.nativeapp.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.ixtavia.nativeapp.AppState
import com.ixtavia.nativeapp.data.SystemMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Marks the message read on click. Each invoke launches a separate
 * coroutine, so repeated clicks send repeated requests.
 */
internal class MarkReadClick(
    private val scope: CoroutineScope,
    private val state: AppState,
    private val message: SystemMessage,
    private val onUnreadChanged: (Int) -> Unit,
    private val unread: MutableIntState,
    private val strings: Strings,
    private val actionError: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            markMessageRead(state, message, onUnreadChanged, unread, strings, actionError)
        }
    }
}
