/*
 * Suspending helper that asks the direct-message session to withdraw the given message.
 */
package com.ixtavia.nativeapp.ui

import com.ixtavia.nativeapp.data.DmMessage
import com.ixtavia.nativeapp.data.DmSession

internal suspend fun withdrawDirectMessage(session: DmSession, message: DmMessage) {
    session.withdraw(message)
}
