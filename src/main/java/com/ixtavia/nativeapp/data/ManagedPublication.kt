/*
 * Models one publication from a management listing. from() builds it from JSON, failing on missing
 * required fields and turning blank or null titles into null. title() picks a display title by
 * locale with fallbacks, and missingLanguages reports which of English and Chinese are absent.
 */
package com.ixtavia.nativeapp.data

import org.json.JSONObject

data class ManagedPublication(
    val id: String,
    val kind: String,
    val pinned: Boolean,
    val createdAt: Long,
    val editedAt: Long?,
    val visibility: String,
    val languages: List<String>,
    val englishTitle: String?,
    val chineseTitle: String?,
    val comments: Int,
    val likes: Int,
    val views: Int,
    val canAddLanguage: Boolean
) {
    /**
     * A Chinese locale prefers the Chinese title; others prefer English. Example: a locale other
     * than zh or es, no English title and languages ["zh"] gives "Chinese publication" even when
     * chineseTitle is set.
     */
    fun title(locale: String): String = when (normalizeLocaleTag(locale)) {
        "zh" -> chineseTitle ?: englishTitle ?: "未命名内容"
        "es" -> englishTitle ?: chineseTitle ?: "Publicación sin título"
        else -> englishTitle ?: if ("zh" in languages) "Chinese publication" else "Untitled publication"
    }

    /**
     * Only en and zh are checked, in that order; languages ["zh"] yields ["en"].
     */
    val missingLanguages: List<String>
        get() = listOf("en", "zh").filterNot { it in languages }

    companion object {
        fun from(value: JSONObject): ManagedPublication {
            val titles = value.getJSONObject("titles")
            val counts = value.getJSONObject("counts")
            val languages = value.getJSONArray("languages").let { values ->
                (0 until values.length()).map { index -> values.getString(index) }
            }
            return ManagedPublication(
                id = value.getString("id"),
                kind = value.getString("kind"),
                pinned = value.optBoolean("pinned"),
                createdAt = value.getLong("createdAt"),
                editedAt = if (value.isNull("editedAt")) null else value.getLong("editedAt"),
                visibility = value.getString("visibility"),
                languages = languages,
                englishTitle = titles.title("en"),
                chineseTitle = titles.title("zh"),
                comments = counts.getInt("comment"),
                likes = counts.getInt("like"),
                views = counts.getInt("view"),
                canAddLanguage = value.getBoolean("canAddLanguage")
            )
        }

        /**
         * Blank strings become null so that title()'s fallbacks apply; isNull is also true for an
         * absent key.
         */
        private fun JSONObject.title(language: String): String? =
            if (isNull(language)) null else getString(language).takeIf { it.isNotBlank() }
    }
}
