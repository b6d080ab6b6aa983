/*
 * Flips mute by writing the opposite of session.muted to the muted preference.
 */
package com.ixtavia.nativeapp.ui

import com.ixtavia.nativeapp.data.DmSession

internal suspend fun toggleMuted(session: DmSession) {
    session.preference("muted", !session.muted)
}
