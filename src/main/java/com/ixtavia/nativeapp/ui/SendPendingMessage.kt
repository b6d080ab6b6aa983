/*
 * Suspend action that sends the captured draft text with the current reply target, and sends it as
 * an edit when a message is being edited.
 */
package com.ixtavia.nativeapp.ui

import androidx.compose.runtime.MutableState
import com.ixtavia.nativeapp.data.DmContent
import com.ixtavia.nativeapp.data.DmMessage
import com.ixtavia.nativeapp.data.DmReply
import com.ixtavia.nativeapp.data.DmSession
import kotlinx.coroutines.CoroutineScope

internal class SendPendingMessage(
    private val session: DmSession,
    private val pending: String,
    private val replyState: MutableState<DmReply?>,
    private val editingState: MutableState<DmMessage?>,
    private val draftState: MutableState<String>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
            // The reply and edit targets are read when the send runs, not when this action is
            // built. A false result leaves all composer state unchanged.
            val sent = session.send(DmContent(pending, replyState.value), editingState.value)
            // Only clear the composer if the draft was not changed while sending.
            if (sent && draftState.value == pending) {
                draftState.value = ""
                replyState.value = null
                editingState.value = null
            }
    }
}
