/*
 * Suspends until the session's lock call returns, and does nothing else.
 */
package com.ixtavia.nativeapp.ui

import com.ixtavia.nativeapp.data.DmSession

internal suspend fun lockDmSession(session: DmSession) {
    session.lock()
}
