package com.ixtavia.nativeapp.data

/**
 * A person in a following or followers list; handle is null when they have none.
 */
data class FollowPerson(
    val id: String,
    val name: String,
    val handle: String?,
)
