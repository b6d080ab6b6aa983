/*
 * Unlocks the session with the pending string, reading the remember flag's value once at call
 * time.
 */
package com.ixtavia.nativeapp.ui

import androidx.compose.runtime.MutableState
import com.ixtavia.nativeapp.data.DmSession

internal suspend fun unlockDmSession(session: DmSession, pending: String, rememberKey: MutableState<Boolean>) {
    session.unlock(pending, rememberKey.value)
}
