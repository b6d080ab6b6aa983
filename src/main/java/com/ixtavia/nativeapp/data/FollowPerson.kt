package com.ixtavia.nativeapp.data

/**
 * handle is nullable, so display code must cope without one.
 */
data class FollowPerson(
    val id: String,
    val name: String,
    val handle: String?,
)
