package com.ixtavia.nativeapp.ui

import com.ixtavia.nativeapp.data.FriendCard

/**
 * Puts the chosen card into one removing state, which opens the confirmation.
 */
class FriendRemoveHandler(
    private val removing: androidx.compose.runtime.MutableState<FriendCard?>,
) : (FriendCard) -> Unit {
    override fun invoke(card: FriendCard) {
        removing.value = card
    }
}
