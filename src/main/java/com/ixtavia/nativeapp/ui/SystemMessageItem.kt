/*
 * Draws the system message at a given list index as a 16dp-padded card with MessageBody as its
 * content. A click on the card runs a remembered MarkReadClick that receives the coroutine scope,
 * app state, message, unread callback, both state holders and strings.
 */
package com.ixtavia.nativeapp.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import com.ixtavia.nativeapp.AppState
import com.ixtavia.nativeapp.data.SystemMessage
import kotlinx.coroutines.CoroutineScope

// Renders one system message of the list as a clickable card.
class SystemMessageItem(
    private val items: List<SystemMessage>,
    private val coroutineScope: CoroutineScope,
    private val state: AppState,
    private val onUnreadChanged: (Int) -> Unit,
    private val t: Strings,
    private val unreadDelegate: MutableIntState,
    private val actionErrorDelegate: MutableState<String?>
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // The index must lie within items, since list indexing throws outside that range.
        val item = items[index]
        // The unread and error holders are not remember keys, so the handler keeps the holders it
        // was built with until the scope, state, item, callback or strings change.
        AxFrameCard(
            contentPadding = PaddingValues(16.dp),
            onClick = remember(coroutineScope, state, item, onUnreadChanged, t) { MarkReadClick(coroutineScope, state, item, onUnreadChanged, unreadDelegate, t, actionErrorDelegate) },
            content = { MessageBody(item, state) }
        )
    }
}
