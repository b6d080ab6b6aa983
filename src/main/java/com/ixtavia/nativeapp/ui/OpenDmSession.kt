/*
 * Suspends while the session opens to the target string given as to.
 */
package com.ixtavia.nativeapp.ui

import com.ixtavia.nativeapp.data.DmSession

internal suspend fun openDmSession(session: DmSession, to: String) {
    session.open(to)
}
