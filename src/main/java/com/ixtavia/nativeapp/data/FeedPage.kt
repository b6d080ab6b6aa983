package com.ixtavia.nativeapp.data

/**
 * reset defaults to false, so ordinary pages need not pass it.
 */
data class FeedPage(val pinned: List<ForumPost>, val posts: List<ForumPost>, val nextCursor: Long?, val reset: Boolean = false)
