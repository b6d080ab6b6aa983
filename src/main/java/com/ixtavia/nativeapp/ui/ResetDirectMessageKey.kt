/*
 * Resets a direct-message key to a new value, passing along whether to remember it, and closes the
 * reset dialog on success.
 */
package com.ixtavia.nativeapp.ui

import androidx.compose.runtime.MutableState
import com.ixtavia.nativeapp.data.DmSession

internal suspend fun resetDirectMessageKey(session: DmSession, next: String, rememberKey: MutableState<Boolean>, resetDialogOpen: MutableState<Boolean>) {
    // The dialog closes only when resetKey returns true; on false it stays open.
    if (session.resetKey(next, rememberKey.value)) resetDialogOpen.value = false
}
