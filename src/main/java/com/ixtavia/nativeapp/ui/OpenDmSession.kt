package com.ixtavia.nativeapp.ui

import com.ixtavia.nativeapp.data.DmSession

/**
 * Declared suspend, so callers must launch it from a coroutine scope.
 */
internal suspend fun openDmSession(session: DmSession, to: String) {
    session.open(to)
}
