/*
 * Unblocks by writing false to the session's blocked preference.
 */
package com.ixtavia.nativeapp.ui

import com.ixtavia.nativeapp.data.DmSession

internal suspend fun unblockDm(session: DmSession) {
    session.preference("blocked", false)
}
