package com.ixtavia.nativeapp.data

/**
 * One conversation of the DM inbox: the peer, its unread count, and whether it is muted or blocked.
 */
data class DmConversation(val peer: DmPeer, val unread: Int, val muted: Boolean, val blocked: Boolean)
