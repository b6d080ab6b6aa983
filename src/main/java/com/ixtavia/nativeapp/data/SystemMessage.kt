/*
 * Holds one system message's identifier, body text and creation timestamp as immutable values.
 */
package com.ixtavia.nativeapp.data

data class SystemMessage(
    val id: String,
    val body: String,
    val createdAt: Long
)
