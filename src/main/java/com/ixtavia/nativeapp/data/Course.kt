package com.ixtavia.nativeapp.data

data class Course(
    val id: String,
    val discipline: String,
    val title: String,
    val english: String?,
    val summary: String,
    val level: String,
    val levelLabel: String,
    val status: String,
    val track: String,
    val access: String,
    val preview: String?,
    // Per-model age band; null when the course carries none.
    val learningAge: LearningAge? = null,
    // File name of the course's preview artwork; null when none is known.
    val previewBand: String? = null,
    // Model tags such as "preset" or "test".
    val tags: List<String> = emptyList(),
) {
    /**
     * Chinese shows the source title as is; otherwise the English label is used unless it is null
     * or blank.
     */
    fun displayTitle(chinese: Boolean): String {
        if (chinese) return title
        return english?.takeIf { it.isNotBlank() } ?: title
    }

    /**
     * Locale-aware label for the card surface. Course JSON has one fixed
     * `title` field that may contain Han text. For the listed non-Chinese
     * locales, a Han title is replaced by the `english` metadata when present;
     * otherwise the title is kept, falling back to `english` only when blank.
     */
    fun displayTitle(locale: String): String = when (normalizeLocaleTag(locale)) {
        // Only rows whose source title is actually Han need the English fallback.
        "de", "es", "fr", "ja", "ko" -> if (HAN_PATTERN.containsMatchIn(title)) {
            english?.takeIf { it.isNotBlank() } ?: title
        } else {
            // A non-Han title is kept; a blank title falls back to english, or to an empty string
            // when english is null.
            title.ifBlank { english.orEmpty() }
        }
        // Chinese locales always show the source title.
        "zh", "zh-hant" -> title
        // Any other locale: use the English label, keeping the title as the
        // final fallback.
        else -> english?.takeIf { it.isNotBlank() } ?: title
    }

    private companion object {
        /**
         * One Han character anywhere in the title is enough, since the check uses containsMatchIn.
         */
        val HAN_PATTERN = Regex("[\\p{IsHan}]")
    }
}
