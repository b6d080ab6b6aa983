/*
 * Renders one post row of a lazy list by index. It reads items[i], builds remembered callbacks for
 * opening the post, tag taps and handle taps, and passes them with the locale to PostRow.
 */
package com.ixtavia.nativeapp.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.ixtavia.nativeapp.data.ForumPost

internal class PublicProfilePostItem(
    private val items: List<ForumPost>,
    private val locale: String,
    private val onOpenPost: (String) -> Unit,
    private val profile: ResolvedPublicProfile,
    private val onOpenAnotherProfile: (String) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val post = items[i]
        // Keyed on the post, so a slot that shows a different post gets a new action instead of
        // one still holding the old post's id.
        val onOpen = remember(onOpenPost, post) { PublicProfilePostOpenAction(onOpenPost, post) }
        // Tag taps do nothing here.
        val onTag = remember { PublicProfileNoOpStringAction }
        // Rebuilt only when the profile or the callback changes.
        val onOpenProfile = remember(profile, onOpenAnotherProfile) { PublicProfileOpenOtherHandleAction(profile, onOpenAnotherProfile) }
        PostRow(post, locale, onOpen, onTag, onOpenProfile)
    }
}
