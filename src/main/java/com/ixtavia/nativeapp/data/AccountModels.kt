/*
 * Helpers for reading account JSON and mapping locales. nullableText treats a JSON null, a blank
 * string or the literal text "null" as absent. normalizeLocaleTag folds regional tags into one of
 * eight base tags, and localePathPrefix turns those tags into URL prefixes. parseBanner builds a
 * banner only when a usable url is present.
 */
package com.ixtavia.nativeapp.data

import java.util.Locale
import org.json.JSONObject

internal fun JSONObject.nullableText(key: String): String? {
    if (isNull(key)) return null
    return optString(key).takeIf { it.isNotBlank() && it != "null" }
}

/**
 * Trims, lowercases and turns '_' into '-' first, so "zh_TW" becomes "zh-tw" and then "zh-hant";
 * null, unknown or unlisted variants such as "pt-br" become "en".
 */
internal fun normalizeLocaleTag(raw: String?): String =
    when (raw?.trim()?.lowercase(Locale.ROOT)?.replace('_', '-')) {
        "zh-hant", "zh-tw", "zh-hk", "zh-mo" -> "zh-hant"
        "zh", "zh-cn", "zh-hans" -> "zh"
        "fr", "fr-fr", "fr-ca", "fr-be", "fr-ch", "fr-mc" -> "fr"
        "es", "es-es", "es-mx", "es-419" -> "es"
        "de", "de-de", "de-at", "de-ch", "de-li" -> "de"
        "ja", "ja-jp" -> "ja"
        "ko", "ko-kr" -> "ko"
        else -> "en"
    }

/**
 * English gets "" so its paths carry no prefix; "fr_CA" normalizes to "fr" and gives "/fr".
 */
internal fun localePathPrefix(locale: String): String =
    when (normalizeLocaleTag(locale)) {
        "zh" -> "/zh"
        "zh-hant" -> "/zh-hant"
        "fr" -> "/fr"
        "es" -> "/es"
        "de" -> "/de"
        "ja" -> "/ja"
        "ko" -> "/ko"
        else -> ""
    }

internal fun parseBanner(value: JSONObject): ProfileBanner? {
    val banner = value.optJSONObject("banner") ?: return null
    val url = banner.nullableText("url") ?: return null
    return ProfileBanner(
        url = url,
        x = banner.optDouble("x", 50.0).toFloat(),
        y = banner.optDouble("y", 50.0).toFloat(),
    )
}
