/*
 * Holds the 3D viewer settings and converts them to and from a versioned JSON document. Both
 * directions pass every numeric field through safe. json also writes a theme, falling back to
 * "system" for any name other than system, light or dark. from reads only the "view" object and
 * ignores theme and version.
 */
package com.ixtavia.nativeapp.data

import org.json.JSONObject

data class LessonPreferences(val moveSpeed: Float = 1f, val turnX: Float = 1f, val turnY: Float = 1f, val invertX: Boolean = false, val invertY: Boolean = false, val debug: Boolean = false, val zoom: Float = 1f, val autoRotate: Boolean = false, val damping: Boolean = true, val gyro: Boolean = false, val gyroInvertX: Boolean = false, val gyroInvertY: Boolean = false) {
    fun json(theme: String): JSONObject {
        val safeTheme = if (theme in listOf("system", "light", "dark")) theme else "system"
        return JSONObject().put("version", 1).put("theme", safeTheme)
            .put("view", JSONObject().put("moveSpeed", safe(moveSpeed)).put("turnX", safe(turnX)).put("turnY", safe(turnY)).put("zoom", safe(zoom)).put("invertX", invertX).put("invertY", invertY).put("autoRotate", autoRotate).put("damping", damping).put("gyro", gyro).put("gyroInvertX", gyroInvertX).put("gyroInvertY", gyroInvertY).put("debug", debug))
    }
    companion object {
        /** Non-finite values fall back to 1; others are clamped to 0.25..3. */
        private fun safe(value: Float): Double = if (!value.isFinite()) 1.0 else value.coerceIn(0.25f, 3f).toDouble()

        fun from(raw: String?): LessonPreferences = runCatching {
            val view = JSONObject(raw.orEmpty()).getJSONObject("view")
            // Missing numbers read as 1, so a saved 5.0 loads as 3 and NaN loads as 1.
            fun number(name: String) = safe(view.optDouble(name, 1.0).toFloat()).toFloat()
            // Booleans absent from the JSON take the same defaults as the constructor.
            LessonPreferences(number("moveSpeed"), number("turnX"), number("turnY"), view.optBoolean("invertX"), view.optBoolean("invertY"), view.optBoolean("debug"), number("zoom"), view.optBoolean("autoRotate", false), view.optBoolean("damping", true), view.optBoolean("gyro", false), view.optBoolean("gyroInvertX", false), view.optBoolean("gyroInvertY", false))
        }.getOrDefault(LessonPreferences())
    }
}
