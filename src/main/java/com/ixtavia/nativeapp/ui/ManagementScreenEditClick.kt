package com.ixtavia.nativeapp.ui

import androidx.compose.runtime.MutableState

import com.ixtavia.nativeapp.data.ManagedPublication

internal class ManagementScreenEditClick(
    private val post: ManagedPublication,
    private val busy: MutableState<Boolean>,
    private val editor: MutableState<ManagementEdit?>
) : Function0<Unit> {
    override fun invoke() {
        // Starts an edit of this post with no language given; does nothing while busy is set.
        if (!busy.value) editor.value = ManagementEdit(post.id, null)
    }
}
