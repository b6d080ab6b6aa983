package com.ixtavia.nativeapp.ui

import com.ixtavia.nativeapp.data.ProfileBanner

/**
 * Private to this file; as a data class, instances with equal fields compare equal.
 */
private data class ResolvedPublicProfile(
    val id: String?,
    val uid: Long,
    val name: String,
    val handle: String,
    val avatarUrl: String?,
    val banner: ProfileBanner?,
    val verified: Boolean,
    val verification: String?,
    val isAdmin: Boolean,
    val relation: String,
    val requestId: String?
)
