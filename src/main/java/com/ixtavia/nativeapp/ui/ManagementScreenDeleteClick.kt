/*
 * Click handler that marks one post as pending deletion by storing it in deleting; it performs no
 * delete itself.
 */
package com.ixtavia.nativeapp.ui

import androidx.compose.runtime.MutableState

import com.ixtavia.nativeapp.data.ManagedPublication

internal class ManagementScreenDeleteClick(
    private val post: ManagedPublication,
    private val deleting: MutableState<ManagedPublication?>
) : Function0<Unit> {
    override fun invoke() {
        deleting.value = post
    }
}
