package com.ixtavia.nativeapp.ui

import androidx.compose.runtime.MutableState

import com.ixtavia.nativeapp.data.ManagedPublication

internal class ManagementScreenEditTextChange(
    private val post: ManagedPublication,
    private val busy: MutableState<Boolean>,
    private val editor: MutableState<ManagementEdit?>
) : Function1<String, Unit> {
    override fun invoke(it: String) {
        // Each change replaces the whole edit with a new one holding this text; dropped while
        // busy.
        if (!busy.value) editor.value = ManagementEdit(post.id, it)
    }
}
