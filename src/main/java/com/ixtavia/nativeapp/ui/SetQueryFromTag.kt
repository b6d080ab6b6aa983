/*
 * Replaces the whole search query state with the given tag value, discarding typed text.
 */
package com.ixtavia.nativeapp.ui

import androidx.compose.runtime.MutableState

internal class SetQueryFromTag(
    private val queryState: MutableState<String>
) : (String) -> Unit {
    override fun invoke(tagValue: String) {
        queryState.value = tagValue
    }
}
