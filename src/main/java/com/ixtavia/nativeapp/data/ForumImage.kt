package com.ixtavia.nativeapp.data

/**
 * An image block of a post: its media id and caption.
 */
data class ForumImage(
    val mediaId: String,
    val caption: String,
)
