package com.ixtavia.nativeapp.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/** Marks messages read, sending [ids] only when given. Returns the unread count. */
suspend fun Api.markMessagesRead(ids: List<String>?): Int =
    withContext(Dispatchers.IO) {
        val body = JSONObject()
        // Null sends an empty body, while an empty list sends an empty ids array.
        if (ids != null) body.put("ids", JSONArray(ids))
        post("/api/messages", body).optInt("unread")
    }
