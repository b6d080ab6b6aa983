package com.ixtavia.nativeapp.data

/**
 * Nothing here keeps unread non-negative.
 */
data class DmConversation(val peer: DmPeer, val unread: Int, val muted: Boolean, val blocked: Boolean)
