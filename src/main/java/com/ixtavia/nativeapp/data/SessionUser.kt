package com.ixtavia.nativeapp.data

/**
 * The signed-in account as the session endpoints return it (ForumJson.user).
 */
data class SessionUser(
    val id: String,
    val name: String,
    val handle: String?,
    val email: String,
    val isAdmin: Boolean,
    val uid: Long,
    val avatarUrl: String?,
    val hasPassword: Boolean,
    val hasGoogle: Boolean,
    val friendSearchHidden: Boolean,
    val hideOtherLanguage: Boolean,
    val locale: String?,
    val verified: Boolean,
    val verification: String?,
)
