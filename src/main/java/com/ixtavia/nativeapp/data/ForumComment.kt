package com.ixtavia.nativeapp.data

/**
 * authorHandle is nullable, unlike authorName, which is always present.
 */
data class ForumComment(
    val id: String,
    val authorName: String,
    val authorHandle: String?,
    val body: String,
    val createdAt: Long,
    val mine: Boolean,
)
