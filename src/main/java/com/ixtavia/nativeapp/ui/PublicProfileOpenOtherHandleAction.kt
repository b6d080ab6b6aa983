package com.ixtavia.nativeapp.ui

internal class PublicProfileOpenOtherHandleAction(
    private val profile: ResolvedPublicProfile,
    private val onOpenAnotherProfile: (String) -> Unit
) : (String) -> Unit {
    /**
     * Case-insensitive: a handle differing only in letter case counts as this profile.
     */
    override fun invoke(next: String) {
        // Only navigate when the handle is not the profile already shown.
        if (!next.equals(profile.handle, ignoreCase = true)) {
            onOpenAnotherProfile(next)
        }
    }
}
