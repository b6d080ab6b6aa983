package com.ixtavia.nativeapp.data

/**
 * The message a DM replies to: its id and a quote of its text.
 */
data class DmReply(
    val id: String,
    val quote: String
)
