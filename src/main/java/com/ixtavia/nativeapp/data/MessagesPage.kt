package com.ixtavia.nativeapp.data

/// One page of system messages, with the unread count and the cursor for the next page.
data class MessagesPage(
    val messages: List<SystemMessage>,
    val unread: Int,
    val nextCursor: String?,
)
