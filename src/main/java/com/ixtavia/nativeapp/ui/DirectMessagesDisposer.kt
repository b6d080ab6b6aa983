/*
 * Runs cleanup when the direct-messages effect leaves composition. It first detaches the lifecycle
 * observer. On a configuration change it saves the composer's draft text, reply target and edited
 * message into the drafts map, keyed by peer id; otherwise it closes the conversation in app
 * state.
 */
package com.ixtavia.nativeapp.ui

import android.app.Activity

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

import com.ixtavia.nativeapp.AppState
import com.ixtavia.nativeapp.data.DmMessage
import com.ixtavia.nativeapp.data.DmReply
import com.ixtavia.nativeapp.data.DmSession

class DirectMessagesDisposer(
    private val owner: LifecycleOwner?,
    private val observer: LifecycleEventObserver,
    private val activity: Activity?,
    private val dm: DmSession,
    private val state: AppState,
    private val drafts: MutableMap<String, Triple<String, DmReply?, DmMessage?>>,
    private val draftState: MutableState<String>,
    private val replyState: MutableState<DmReply?>,
    private val editingState: MutableState<DmMessage?>,
) : DisposableEffectResult {
    override fun dispose() {
        // This runs before either branch, so the observer is detached in both cases.
        owner?.lifecycle?.removeObserver(observer)
        // On a configuration change keep the composer state per peer instead of closing the conversation.
        if (activity?.isChangingConfigurations == true) {
            // With no current peer nothing is saved, and an existing entry for the same peer is
            // overwritten.
            dm.peer?.id?.let { peerId ->
                drafts[peerId] =
                    Triple(
                        draftState.value,
                        replyState.value,
                        editingState.value,
                    )
            }
        } else {
            state.closeDirectMessages()
        }
    }
}
