package com.ixtavia.nativeapp.ui

import com.ixtavia.nativeapp.data.ProfileBanner

/**
 * A public profile as the screen shows it.
 */
internal data class ResolvedPublicProfile(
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
