package com.ixtavia.nativeapp.ui

import androidx.compose.runtime.MutableState

import com.ixtavia.nativeapp.data.ManagedPublication

internal class ManagementScreenLanguageChoice(
    private val post: ManagedPublication,
    private val busy: MutableState<Boolean>,
    private val editor: MutableState<ManagementEdit?>
) : Function1<String, Unit> {
    override fun invoke(language: String) {
        // Opens the editor on this post in the chosen language; dropped while busy.
        if (!busy.value) editor.value = ManagementEdit(post.id, language)
    }
}
