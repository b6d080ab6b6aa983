package com.ixtavia.nativeapp.data

/**
 * The other person of a DM conversation.
 */
data class DmPeer(
    val id: String,
    val name: String,
    val handle: String,
    val avatarUrl: String? = null,
    val uid: Long = 0L
)
