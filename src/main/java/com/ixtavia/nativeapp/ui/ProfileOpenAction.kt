/*
 * Turns a callback that takes a handle into an action with no arguments, which passes the
 * conversation peer's handle when invoked.
 */
package com.ixtavia.nativeapp.ui

import com.ixtavia.nativeapp.data.DmConversation

private class ProfileOpenAction(
    private val onOpenProfile: (String) -> Unit,
    private val conversation: DmConversation,
) : () -> Unit {
    override fun invoke() {
        onOpenProfile(conversation.peer.handle)
    }
}
