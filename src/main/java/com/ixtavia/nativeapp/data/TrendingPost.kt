/*
 * Holds a trending post's identifier, title and excerpt as immutable values.
 */
package com.ixtavia.nativeapp.data

data class TrendingPost(
    val id: String,
    val title: String,
    val excerpt: String
)
