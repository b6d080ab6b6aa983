/*
 * Wraps opening a conversation as a callback with no arguments, which launches the open in the
 * given coroutine scope.
 */
package com.ixtavia.nativeapp.ui

import com.ixtavia.nativeapp.data.DmConversation
import com.ixtavia.nativeapp.data.DmSession
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class OpenConversationAction(
    private val scope: CoroutineScope,
    private val session: DmSession,
    private val conversation: DmConversation,
) : () -> Unit {
    override fun invoke() {
        // invoke returns before the open finishes, so the caller gets no result or error from it.
        scope.launch { openConversation(session, conversation) }
    }
}
