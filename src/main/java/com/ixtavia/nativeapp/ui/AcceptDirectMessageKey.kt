/*
 * Suspending helper that accepts the direct-message session's key by delegating to the session.
 */
package com.ixtavia.nativeapp.ui

import com.ixtavia.nativeapp.data.DmSession

internal suspend fun acceptDirectMessageKey(session: DmSession) {
    session.acceptKey()
}
