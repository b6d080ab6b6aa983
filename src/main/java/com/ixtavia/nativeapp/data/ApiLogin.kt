package com.ixtavia.nativeapp.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Signs in. Sends `code` only when one is given, so a first attempt and a coded one are the same
 * call.
 */
suspend fun Api.login(email: String, password: String, code: String?): LoginResult =
    withContext(Dispatchers.IO) {
        val body =
            JSONObject()
                .put("email", email)
                .put("password", password)
        if (code != null) body.put("code", code)

        val json = post("/api/auth/login", body)

        // The server asks for a verification code before completing the sign-in.
        if (json.optBoolean("deviceVerification")) {
            // The server's email is used unless it is blank, and a missing sent flag counts as
            // sent.
            return@withContext LoginResult.NeedsCode(
                json.optString("email").ifBlank { email },
                json.optBoolean("sent", true),
            )
        }

        // The whole reply is parsed as the user, and if none is found the sign-in fails as a 500.
        val user = ForumJson.user(json.toString())
            ?: throw ApiException(500, "The account service returned no user.")
        LoginResult.SignedIn(user)
    }
