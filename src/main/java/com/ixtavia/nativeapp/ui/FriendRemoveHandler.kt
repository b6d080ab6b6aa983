package com.ixtavia.nativeapp.ui

import com.ixtavia.nativeapp.data.FriendCard

/**
 * Hands the chosen card to setRemoving, bound to one removing state.
 */
class FriendRemoveHandler(
    private val removing: androidx.compose.runtime.MutableState<FriendCard?>,
) : (FriendCard) -> Unit {
    override fun invoke(card: FriendCard) {
        setRemoving(removing, card)
    }
}
