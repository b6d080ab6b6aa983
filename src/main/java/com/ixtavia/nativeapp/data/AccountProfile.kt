/*
 * Holds a user's profile read from the "user" object of a JSON response and builds a
 * partial-update JSON from an edited copy. from stores absent text as empty strings. changesFrom
 * sends cleared fields back as JSON null, so clearing a field round-trips.
 */
package com.ixtavia.nativeapp.data

import org.json.JSONObject

data class AccountProfile(
    val id: String,
    val uid: Long,
    val name: String,
    val handle: String,
    val avatarUrl: String?,
    val banner: ProfileBanner?,
    val birthDate: String,
    val gender: String,
    val region: String,
    val education: String,
    val emailVerified: Boolean,
    val verified: Boolean = false,
    val verification: String? = null,
) {
    /**
     * Both copies must share the same id, or require throws IllegalArgumentException. Only
     * differing fields are written, so an unedited copy gives an empty object. avatarUrl, uid and
     * the verification fields are never sent.
     */
    fun changesFrom(original: AccountProfile): JSONObject {
        require(id == original.id)
        val fields = JSONObject()
        if (name != original.name) fields.put("name", name)
        if (handle != original.handle) fields.put("handle", handle)
        mapOf(
            "birthDate" to (birthDate to original.birthDate),
            "gender" to (gender to original.gender),
            "region" to (region to original.region),
            "education" to (education to original.education),
        ).forEach { (key, values) ->
            if (values.first != values.second)
                // A blank value is sent as JSON null, so a region changed from "US" to "" gives
                // "region": null.
                fields.put(key, values.first.ifBlank { JSONObject.NULL })
        }
        // A banner removed to null is never sent. Only the focus is sent, truncated to Int, so x
        // 42.7 goes out as 42.
        if (banner != null && banner != original.banner) fields.put(
            "bannerFocus",
            JSONObject()
                .put("x", banner.x.toInt())
                .put("y", banner.y.toInt())
        )
        return fields
    }

    companion object {
        /**
         * Throws JSONException when "user" or its "id" is missing. A missing uid reads as 0, and
         * missing flags read as false.
         */
        fun from(root: JSONObject): AccountProfile {
            val user = root.getJSONObject("user")
            return AccountProfile(
                id = user.getString("id"),
                uid = user.optLong("uid"),
                name = user.optString("name"),
                handle = user.nullableText("handle").orEmpty(),
                avatarUrl = user.nullableText("avatarUrl"),
                banner = parseBanner(user),
                birthDate = user.nullableText("birthDate").orEmpty(),
                gender = user.nullableText("gender").orEmpty(),
                region = user.nullableText("region").orEmpty(),
                education = user.nullableText("education").orEmpty(),
                emailVerified = user.optBoolean("emailVerified"),
                verified = user.optBoolean("verified"),
                verification = user.nullableText("verification"),
            )
        }
    }
}
