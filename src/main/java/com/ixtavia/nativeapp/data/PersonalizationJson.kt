/*
 * Turns server JSON into a preferences payload and a tag suggestion list, normalizing tags on the
 * way. Parsing is lenient: missing flags take defaults and out-of-range values become defaults or
 * null.
 */
package com.ixtavia.nativeapp.data

import java.text.Normalizer
import java.util.Locale
import org.json.JSONObject

object PersonalizationJson {
    fun parse(root: JSONObject): PersonalizationPayload {
        val preferences = root.getJSONObject("preferences")
        val feed = preferences.optBoolean("personalizedFeed")
        val collect = preferences.optBoolean("collectActivity")
        // personalizedFeed is true only when collectActivity is also true.
        return PersonalizationPayload(
            preferences = Personalization(
                collectActivity = collect,
                personalizedFeed = feed && collect,
                foldEarlier = preferences.optBoolean("foldEarlier", true),
                curriculum = preferences.optString("curriculum", "auto").takeIf {
                    it in setOf("auto", "western", "eastern")
                } ?: "auto",
                updatedAt = preferences.optLong("updatedAt"),
            ),
            age = root.takeUnless { it.isNull("age") }?.optInt("age")?.takeIf { it in 0..130 },
            accountId = root.optString("accountId").takeIf { it.isNotBlank() && it != "null" },
        )
    }

    fun tags(root: JSONObject): List<TagSuggestion> {
        val items = root.optJSONArray("tags") ?: return emptyList()
        // Invalid tags are dropped before take(12), so up to twelve valid tags survive even when
        // earlier items are rejected.
        return (0 until items.length()).mapNotNull { index ->
            val item = items.optJSONObject(index) ?: return@mapNotNull null
            normalizeTag(item.optString("tag"))?.let {
                // Negative use counts are clamped to 0.
                TagSuggestion(it, item.optInt("uses").coerceAtLeast(0))
            }
        }.take(12)
    }

    fun normalizeTag(raw: String): String? {
        // For example, " #Physics " becomes "physics": only one leading "#" is removed.
        val tag = Normalizer.normalize(raw, Normalizer.Form.NFKC)
            .trim()
            .removePrefix("#")
            .lowercase(Locale.ROOT)
        return tag.takeIf {
            // Length is counted in code points, from 1 to 32, and the tag must start with a letter
            // or digit.
            it.codePointCount(0, it.length) in 1..32 &&
                Regex("[\\p{L}\\p{N}][\\p{L}\\p{N}_-]*").matches(it)
        }
    }
}
