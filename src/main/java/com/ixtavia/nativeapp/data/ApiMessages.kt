package com.ixtavia.nativeapp.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.net.URLEncoder

/** Reads the inbox, optionally only messages older than [before]. */
suspend fun Api.messages(before: String?): MessagesPage =
    withContext(Dispatchers.IO) {
        // URLEncoder turns spaces into +, so they are swapped for %20 in the query.
        val query = before?.let { "?before=${URLEncoder.encode(it, "UTF-8").replace("+", "%20")}" } ?: ""
        ForumJson.messages(get("/api/messages$query"))
    }
