package com.ixtavia.nativeapp.data

/**
 * avatarUrl and uid are optional; uid is 0 when not given.
 */
data class DmPeer(
    val id: String,
    val name: String,
    val handle: String,
    val avatarUrl: String? = null,
    val uid: Long = 0L
)
