/*
 * Suspend action that ignores its scope argument and only asks the session to nudge the peer.
 */
package com.ixtavia.nativeapp.ui

import com.ixtavia.nativeapp.data.DmSession
import kotlinx.coroutines.CoroutineScope

internal class DirectMessageNudge(
    private val session: DmSession,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        session.nudgePeer()
    }
}
