/*
 * Opens the session to a conversation by passing the conversation peer's handle to open.
 */
package com.ixtavia.nativeapp.ui

import com.ixtavia.nativeapp.data.DmConversation
import com.ixtavia.nativeapp.data.DmSession

internal suspend fun openConversation(session: DmSession, conversation: DmConversation) {
    session.open(conversation.peer.handle)
}
