/*
 * Reads and writes app settings in one private preferences file: a normalized language tag with a
 * flag for whether it was set explicitly, a theme string defaulting to "system", and lesson
 * preferences kept as a JSON string.
 */
package com.ixtavia.nativeapp.data

import android.content.Context

class AppPreferences(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences("ixtavia_prefs", Context.MODE_PRIVATE)

    /**
     * A missing language falls back to "en" and is normalized like stored values.
     */
    fun language(): String = normalizeLocaleTag(prefs.getString("language", "en"))
    fun hasExplicitLanguage(): Boolean = prefs.getBoolean("language_explicit", false)

    fun setLanguage(value: String, explicit: Boolean = true) {
        prefs.edit()
            .putString("language", normalizeLocaleTag(value))
            .putBoolean("language_explicit", explicit)
            .apply()
    }

    fun theme(): String = prefs.getString("theme", "system") ?: "system"

    fun setTheme(value: String) = prefs.edit().putString("theme", value).apply()

    fun lesson(): LessonPreferences = LessonPreferences.from(prefs.getString("lesson", null))

    fun setLesson(value: LessonPreferences) {
        // The theme stored at save time is passed into the lesson JSON.
        prefs.edit().putString("lesson", value.json(theme()).toString()).apply()
    }
}
