/*
 * Packs a DM's text and optional quoted reply into one string and unpacks it; unmarked text passes
 * through unchanged.
 */
package com.ixtavia.nativeapp.data

import org.json.JSONObject

data class DmContent(val text: String, val reply: DmReply? = null) {
    // Messages with a reply are sent as "\u0001<json header>\n<text>".
    fun encode(): String {
        // Text that already begins with the marker gets an empty header, so decode returns it
        // intact.
        if (reply == null && !text.startsWith('\u0001')) return text
        val header = JSONObject().apply {
            reply?.let {
                put("r", it.id)
                val quote = it.quote.replace(Regex("\\s+"), " ").trim()
                // Whitespace is collapsed and the quote capped at 140 chars: a 200-char quote
                // becomes 139 chars plus an ellipsis.
                put("q", if (quote.length > 140) quote.take(139) + "…" else quote)
            }
        }
        return "\u0001$header\n$text"
    }

    companion object {
        fun decode(raw: String): DmContent {
            if (!raw.startsWith('\u0001') || '\n' !in raw) return DmContent(raw)
            return runCatching {
                val header = JSONObject(raw.substring(1, raw.indexOf('\n')))
                val id = header.optString("r")
                DmContent(
                    raw.substringAfter('\n'),
                    id.takeIf { it.isNotEmpty() }?.let { DmReply(it, header.optString("q")) }
                )
            }.getOrElse { DmContent(raw) }
        }
    }
}
