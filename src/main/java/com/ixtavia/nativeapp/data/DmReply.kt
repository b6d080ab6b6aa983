package com.ixtavia.nativeapp.data

/**
 * As a data class, equality compares both id and quote.
 */
data class DmReply(
    val id: String,
    val quote: String
)
