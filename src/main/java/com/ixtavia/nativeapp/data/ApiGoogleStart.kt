package com.ixtavia.nativeapp.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Asks the server to start an Android Google sign-in for the given challenge. */
suspend fun Api.googleStart(challenge: String): GoogleStart =
    withContext(Dispatchers.IO) {
        val json =
            post(
                "/api/auth/client/start",
                JSONObject().put("challenge", challenge).put("platform", "Android"),
            )
        // Missing fields are not rejected: they come through as empty strings and an expiresAt of
        // 0.
        GoogleStart(
            json.optString("request"),
            json.optString("code"),
            json.optLong("expiresAt"),
        )
    }
