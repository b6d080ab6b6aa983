package com.ixtavia.nativeapp.data

/**
 * A comment under a forum post; authorHandle is null when the author has none.
 */
data class ForumComment(
    val id: String,
    val authorName: String,
    val authorHandle: String?,
    val body: String,
    val createdAt: Long,
    val mine: Boolean,
)
