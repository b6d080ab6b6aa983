package com.ixtavia.nativeapp.data

/**
 * One page of the forum feed; reset marks a page that replaces the pages loaded before.
 */
data class FeedPage(val pinned: List<ForumPost>, val posts: List<ForumPost>, val nextCursor: Long?, val reset: Boolean = false)
