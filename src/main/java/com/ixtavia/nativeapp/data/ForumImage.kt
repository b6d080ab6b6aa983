package com.ixtavia.nativeapp.data

/**
 * Both fields are non-null, so a caption is always a String.
 */
data class ForumImage(
    val mediaId: String,
    val caption: String,
)
