package com.ixtavia.nativeapp.data

// ── Forum data ---------------------------------------------------------------

data class ForumPost(
    val id: String,
    val section: String?,
    val title: String?,
    val createdAt: Long,
    val authorName: String,
    val authorHandle: String?,
    val authorIsAdmin: Boolean,
    val body: String,
    val likes: Int,
    val bookmarks: Int,
    val reposts: Int,
    val comments: Int,
    val views: Int,
    val pinned: Boolean,
    val mine: Boolean,
    val kind: String?,
    val viewerLike: Boolean = false,
    val viewerBookmark: Boolean = false,
    val viewerRepost: Boolean = false,
    val tags: List<String> = emptyList(),
    val images: List<ForumImage> = emptyList(),
    val topComments: List<ForumComment> = emptyList(),
    val authorAvatarUrl: String? = null,
    val authorId: String? = null,
    val authorUid: Long = 0,
    val authorVerified: Boolean = false,
    val authorVerification: String? = null
)
