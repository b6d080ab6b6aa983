/*
 * Click handler that opens the reader on one post by storing its id, ignored while busy is set.
 */
package com.ixtavia.nativeapp.ui

import androidx.compose.runtime.MutableState

import com.ixtavia.nativeapp.data.ManagedPublication

internal class ManagementScreenReadClick(
    private val post: ManagedPublication,
    private val busy: MutableState<Boolean>,
    private val reader: MutableState<String>
) : Function0<Unit> {
    override fun invoke() {
        if (!busy.value) reader.value = post.id
    }
}
