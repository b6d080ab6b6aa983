/*
 * Click callback that passes the captured post's id to onOpenPost.
 */
package com.ixtavia.nativeapp.ui

import com.ixtavia.nativeapp.data.ForumPost

internal class PublicProfilePostOpenAction(
    private val onOpenPost: (String) -> Unit,
    private val post: ForumPost
) : () -> Unit {
    override fun invoke() {
        onOpenPost(post.id)
    }
}
