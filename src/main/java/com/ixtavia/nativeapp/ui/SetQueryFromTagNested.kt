/*
 * Sets the search query state to the tapped tag value, overwriting whatever was typed.
 */
package com.ixtavia.nativeapp.ui

import androidx.compose.runtime.MutableState

internal class SetQueryFromTagNested(
    private val queryState: MutableState<String>
) : (String) -> Unit {
    override fun invoke(tagValue: String) {
        queryState.value = tagValue
    }
}
