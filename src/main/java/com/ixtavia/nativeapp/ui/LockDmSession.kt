package com.ixtavia.nativeapp.ui

import com.ixtavia.nativeapp.data.DmSession

/**
 * Declared suspend, so it must be called from inside a coroutine.
 */
internal suspend fun lockDmSession(session: DmSession) {
    session.lock()
}
