/*
 * Callback for a person row in the follow sheet. It closes the sheet and then opens that person's
 * profile.
 */
package com.ixtavia.nativeapp.ui

import androidx.compose.runtime.MutableState
import com.ixtavia.nativeapp.data.FollowPerson

internal class PublicProfileFollowSheetAction(
    private val person: FollowPerson,
    private val onOpenAnotherProfile: (String) -> Unit,
    private val sheetKindState: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        // A person without a handle can't be opened, so the sheet stays open and no navigation
        // happens.
        val handle = person.handle ?: return
        // Clearing the sheet kind first means the sheet is already dismissed before
        // onOpenAnotherProfile runs.
        sheetKindState.value = null
        onOpenAnotherProfile(handle)
    }
}
