/*
 * Pairs a suggested tag string with its use count as immutable values.
 */
package com.ixtavia.nativeapp.data

data class TagSuggestion(
    val tag: String,
    val uses: Int
)
