/*
 * Sends the request and verifier as JSON to the poll endpoint with locale, agent and origin
 * headers, then maps the HTTP status to a GooglePoll result.
 */
package com.ixtavia.nativeapp.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Polls the server for the sign-in. The status is branched on directly: 200 is ready, 202 pending
 * and 410 expired.
 */
suspend fun Api.googlePoll(request: String, verifier: String): GooglePoll =
    withContext(Dispatchers.IO) {
        val body =
            JSONObject().put("request", request).put("verifier", verifier).toString()
                .toRequestBody(Api.JSON)
        // Status and raw body are split apart so the body is read only in the error branch.
        val (status, raw) =
            executeStatus(
                Request.Builder()
                    .url("$baseUrl/api/auth/client/poll")
                    .header("x-axiom-locale", locale)
                    .header("User-Agent", Api.USER_AGENT)
                    .header("Accept", "application/json")
                    .header("Content-Type", "application/json")
                    .header("Origin", baseUrl)
                    .post(body)
                    .build(),
            )
        when (status) {
            200 -> GooglePoll.Ready
            // Pending carries a fixed 5, not a value read from the reply.
            202 -> GooglePoll.Pending(5)
            410 -> GooglePoll.Expired
            else -> {
                // Any other status fails: a JSON error field becomes the message, and an
                // unparsable or blank one falls back to, for example, "HTTP 503".
                val message = runCatching { JSONObject(raw).optString("error") }.getOrNull()
                throw ApiException(status, message?.takeIf(String::isNotBlank) ?: "HTTP $status")
            }
        }
    }
