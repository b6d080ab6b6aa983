/*
 * Blocks a direct-message sender by setting the session's "blocked" preference to true.
 */
package com.ixtavia.nativeapp.ui

import com.ixtavia.nativeapp.data.DmSession

internal suspend fun blockDirectMessageSender(session: DmSession) {
    session.preference("blocked", true)
}
