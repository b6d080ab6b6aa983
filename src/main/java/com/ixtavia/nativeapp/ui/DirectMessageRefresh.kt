/*
 * Suspend action that ignores its scope argument and only asks the session to refresh.
 */
package com.ixtavia.nativeapp.ui

import com.ixtavia.nativeapp.data.DmSession
import kotlinx.coroutines.CoroutineScope

internal class DirectMessageRefresh(
    private val session: DmSession,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        session.refresh()
    }
}
