// Part of the stand-in for IxtaVia's web API (StandIn.kt): the signed-in account's own data. Profile and media,
// settings, security (password, email, verification, appeal, deletion), devices, learning records and reading
// activity, the course catalog, tracking quotas and progress, notifications and system messages.
package com.ixtavia.nativeapp.standin

import java.io.File
import java.time.LocalDate
import java.time.Period
import java.util.Base64
import java.util.UUID
import org.json.JSONObject

class Media(val owner: Account, val type: String, val bytes: ByteArray)

class Verification(val account: Account, val fields: Map<String, String>, val images: List<ByteArray>)

internal fun Account.profile() = user().put("banner", banner).put("birthDate", birthDate).put("gender", gender)
    .put("region", region).put("education", education).put("emailVerified", emailVerified)

internal fun StandIn.profile(c: Call) = obj("user" to c.me.profile())

internal fun StandIn.saveProfile(c: Call): JSONObject {
    val account = c.me
    val body = c.json
    // Every field is checked before any is stored, so a refused save changes nothing.
    val name = if (body.has("name")) c.text("name").ifEmpty { fail(400, "Enter your name.") }.take(60) else account.name
    val handle = if (body.has("handle")) c.text("handle").removePrefix("@").also { checkHandle(it, account) } else account.handle
    val birthDate = if (body.has("birthDate")) c.text("birthDate").ifEmpty { null }?.also {
        runCatching { LocalDate.parse(it) }.getOrElse { fail(400, "Give the birth date as YYYY-MM-DD.") }
    } else account.birthDate
    val avatarUrl = if (body.has("avatarId")) mediaUrl(c.text("avatarId"), account) else account.avatarUrl
    val bannerUrl = if (body.has("bannerId")) mediaUrl(c.text("bannerId"), account) else null
    account.name = name
    account.handle = handle
    account.birthDate = birthDate
    account.avatarUrl = avatarUrl
    if (body.has("gender")) account.gender = c.text("gender").ifEmpty { null }
    if (body.has("region")) account.region = c.text("region").ifEmpty { null }?.take(80)
    if (body.has("education")) account.education = c.text("education").ifEmpty { null }?.take(80)
    if (bannerUrl != null) account.banner = obj("url" to bannerUrl, "x" to 50, "y" to 50)
    body.optJSONObject("bannerFocus")?.let { focus ->
        account.banner?.put("x", focus.optInt("x", 50).coerceIn(0, 100))?.put("y", focus.optInt("y", 50).coerceIn(0, 100))
    }
    return obj("user" to account.profile())
}

private fun StandIn.mediaUrl(id: String, owner: Account): String {
    if (media[id]?.owner !== owner) fail(400, "Upload the image first.")
    return "$baseUrl/media/$id"
}

internal fun StandIn.uploadMedia(c: Call): JSONObject {
    val type = c.text("mime")
    if (type !in setOf("image/jpeg", "image/png", "image/webp")) fail(400, "Upload a JPEG, PNG or WebP image.")
    val bytes = runCatching { Base64.getDecoder().decode(c.text("data")) }.getOrNull()
        ?.takeIf { it.isNotEmpty() } ?: fail(400, "The image could not be read.")
    if (bytes.size > 5 * 1024 * 1024) fail(413, "The image is larger than 5 MB.")
    val id = UUID.randomUUID().toString()
    media[id] = Media(c.me, type, bytes)
    return obj("media" to obj("id" to id, "url" to "$baseUrl/media/$id"))
}

internal fun StandIn.mediaFile(c: Call): Reply = media[c.id]?.let { Reply(200, it.bytes, it.type) } ?: fail(404, "Not found.")

// --- Settings ---

internal fun StandIn.privacy(c: Call): JSONObject {
    val account = c.me
    if (c.json.has("friendSearchHidden")) account.friendSearchHidden = c.json.optBoolean("friendSearchHidden")
    if (c.json.has("hideOtherLanguage")) account.hideOtherLanguage = c.json.optBoolean("hideOtherLanguage")
    return obj("user" to account.user())
}

/** The account's language, and whether publications only in another language are hidden; either may come alone. */
internal fun StandIn.locale(c: Call): JSONObject {
    val locale = c.text("locale").takeIf { c.json.has("locale") }
    if (locale != null && locale !in setOf("de", "en", "es", "fr", "ja", "ko", "zh", "zh-hant")) fail(400, "This language is not offered.")
    if (c.json.has("hideOtherLanguage")) c.me.hideOtherLanguage = c.json.optBoolean("hideOtherLanguage")
    if (locale != null) c.me.locale = locale
    return obj("user" to c.me.user())
}

internal fun StandIn.emailSubscription(c: Call): JSONObject {
    if (c.method == "POST") c.me.emailSubscribed = c.json.optBoolean("subscribed")
    return obj("subscribed" to c.me.emailSubscribed)
}

internal fun StandIn.personalization(c: Call): JSONObject {
    val account = c.me
    if (c.method == "POST") {
        val preferences = account.preferences
        for (key in listOf("collectActivity", "personalizedFeed", "foldEarlier")) {
            if (c.json.has(key)) preferences.put(key, c.json.optBoolean(key))
        }
        if (c.json.has("curriculum")) preferences.put("curriculum", c.text("curriculum").takeIf { it in setOf("auto", "western", "eastern") }
            ?: fail(400, "Choose auto, western or eastern."))
        if (c.json.optBoolean("clearHistory")) account.activity.clear()
        preferences.put("updatedAt", tick())
    }
    val age = account.birthDate?.let { Period.between(LocalDate.parse(it), LocalDate.now()).years }
    return obj("accountId" to account.id, "age" to age, "preferences" to account.preferences)
}

// --- Security ---

internal fun StandIn.password(c: Call): JSONObject {
    val account = c.me
    if (account.password != null) {
        if (c.json.optString("currentPassword") != account.password) fail(403, "The current password is incorrect.")
    } else {
        checkCode(account.email, "password", c.text("code"))
    }
    val next = c.json.optString("newPassword")
    checkNewPassword(next)
    account.password = next
    // Other sessions are signed out.
    sessions.values.removeIf { it.account === account && it !== c.session }
    return obj("ok" to true)
}

internal fun StandIn.email(c: Call): JSONObject {
    val account = c.me
    if (account.password == null) fail(400, "Set a password first.")
    if (c.json.optString("currentPassword") != account.password) fail(403, "The current password is incorrect.")
    val email = c.text("newEmail").lowercase()
    checkFreeEmail(email)
    account.email = email
    account.emailVerified = false
    return obj("user" to account.user())
}

/** With a code: verifies the email. Without: emails a code, for a new password when purpose is "password". */
internal fun StandIn.verifyEmail(c: Call): JSONObject {
    val account = c.me
    if (c.json.has("code")) {
        checkCode(account.email, "verify", c.text("code"))
        account.emailVerified = true
        return obj("verified" to true)
    }
    sendCode(account.email, if (c.text("purpose") == "password") "password" else "verify")
    return obj("sent" to true)
}

internal fun StandIn.appeal(c: Call): JSONObject {
    val account = c.me
    if (c.json.optLong("uid") != account.uid) fail(403, "The appeal must come from its own account.")
    val reason = c.text("reason")
    if (reason.length !in 10..2000) fail(400, "Write 10 to 2000 characters.")
    account.appeals += reason
    notify(account, "We received your appeal and will answer here.")
    return obj("ok" to true)
}

/** Without a code: emails one. With the code: deletes the account and its sessions. */
internal fun StandIn.deleteAccount(c: Call): JSONObject {
    val account = c.me
    if (!c.json.has("code")) {
        sendCode(account.email, "delete")
        return obj("sent" to true)
    }
    checkCode(account.email, "delete", c.text("code"))
    accounts.remove(account)
    sessions.values.removeIf { it.account === account }
    posts.removeIf { it.author === account }
    friendRequests.removeIf { it.from === account || it.to === account }
    directMessages.removeIf { it.from === account || it.to === account }
    accounts.forEach { it.friends -= account.id; it.following -= account.id }
    c.setCookies += "axiom_session=; Path=/; Max-Age=0"
    return obj("deleted" to true)
}

/** The identity verification request: a multipart form with up to three proof images. */
internal fun StandIn.verificationRequest(c: Call): JSONObject {
    val account = c.me
    val boundary = c.contentType.substringAfter("boundary=", "").trim('"').ifEmpty { fail(400, "Send the form as multipart.") }
    val parts = String(c.body, Charsets.ISO_8859_1).split("--$boundary").drop(1).dropLast(1).map { part ->
        val head = part.substringBefore("\r\n\r\n")
        val name = Regex("(?<!file)name=\"([^\"]*)\"").find(head)?.groupValues?.get(1).orEmpty()
        Triple(name, "filename=" in head, part.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1))
    }
    val fields = parts.filter { !it.second }.associate { it.first to String(it.third).trim() }
    val images = parts.filter { it.second && it.first == "images" }.map { it.third }
    if (listOf("name", "category", "title").any { fields[it].isNullOrEmpty() }) fail(400, "Fill in your name, category and title.")
    if (fields["consent"] != "yes") fail(400, "Consent is required.")
    if (images.size > 3) fail(400, "Attach at most three images.")
    verifications += Verification(account, fields, images)
    notify(account, "We received your verification request.")
    return obj("ok" to true, "status" to "pending")
}

// --- Devices: each session the app's client made is a device; the others are counted as unmatched ---

internal fun StandIn.devices(c: Call): JSONObject {
    val account = c.me
    when (c.method) {
        "PATCH" -> {
            val session = device(account, c.text("id"))
            val name = c.text("name")
            if (name.length > 80) fail(400, "Use at most 80 characters.")
            session.name = name.ifEmpty { null }
        }
        "DELETE" -> if (c.query["unmatched"] == "1") sessions.values.removeIf { it.account === account && !it.device }
            else sessions.remove(device(account, c.query["id"].orEmpty()).token)
    }
    val (mine, unmatched) = sessions.values.filter { it.account === account }.sortedByDescending { it.lastSeenAt }.partition { it.device }
    return obj(
        "devices" to mine.map { obj("id" to it.id, "name" to it.name, "createdAt" to it.createdAt, "lastSeenAt" to it.lastSeenAt) },
        "current" to c.session?.takeIf { it in mine }?.id, "unmatched" to unmatched.size,
    )
}

private fun StandIn.device(account: Account, id: String) =
    sessions.values.find { it.account === account && it.device && it.id == id } ?: fail(404, "This device is not signed in.")

// --- Learning records, reading activity and the catalog ---

internal fun StandIn.learning(c: Call): JSONObject {
    val account = c.me
    if (c.method == "GET") return obj("records" to account.learning.values.toList())
    val modelId = c.text("modelId").ifEmpty { fail(400, "The course is missing.") }
    mergeLearning(account, modelId, c.json.optLong("at", c.json.optLong("timestamp", now())), c.json)
    return obj("record" to account.learning[modelId])
}

/** Applies a change; for each flag, the later change wins. */
private fun mergeLearning(account: Account, modelId: String, at: Long, change: JSONObject) {
    val record = account.learning.getOrPut(modelId) {
        obj("modelId" to modelId, "openedAt" to 0, "completed" to false, "completedAt" to 0, "bookmarked" to false, "bookmarkedAt" to 0)
    }
    if (change.optBoolean("opened")) record.put("openedAt", maxOf(record.getLong("openedAt"), at))
    for (flag in listOf("completed", "bookmarked")) {
        if (change.has(flag) && at >= record.getLong("${flag}At")) record.put(flag, change.getBoolean(flag)).put("${flag}At", at)
    }
}

internal fun StandIn.activity(c: Call): JSONObject {
    val account = c.me
    val id = c.text("id")
    val seconds = c.json.optInt("seconds")
    if (id.isEmpty() || c.text("courseId").isEmpty() || seconds !in 1..3600) fail(400, "The reading sample is not valid.")
    // Reading time is kept only while the account allows it.
    val recorded = account.preferences.optBoolean("collectActivity") && account.activity.none { it.getString("id") == id }
    if (recorded) account.activity += obj("id" to id, "courseId" to c.text("courseId"), "seconds" to seconds, "visit" to c.text("visit"), "at" to now())
    return obj("recorded" to recorded)
}

internal fun StandIn.catalog(c: Call): JSONObject {
    val locale = c.query["locale"].orEmpty()
    val file = listOf(locale, locale.substringBefore('-'), "en").map { File(assets, "catalog/$it.json") }.firstOrNull { it.isFile }
    return file?.let { JSONObject(it.readText()) } ?: obj("models" to emptyList<Any>())
}

// --- Tracking: weekly quotas counted from the answered questions it holds, banked resets, progress files ---

internal fun StandIn.trackingState(c: Call) = obj("state" to quota(c.me))

private fun StandIn.quota(account: Account): JSONObject {
    val since = maxOf(account.quotaResetAt, now() - 7 * DAY)
    val used = account.questions.filter { it.optLong("at") > since }
    return obj(
        "questionsUsed" to used.size, "questionsTotal" to 40, "branchesTotal" to 3, "branchSource" to "quota",
        "branchCount" to used.map { it.optString("branch") }.filter { it.isNotEmpty() }.distinct().size,
        "bankedResetItems" to account.bankedResets.filterValues { it > now() }.map { (id, expiresAt) -> obj("id" to id, "expiresAt" to expiresAt) },
    )
}

internal fun StandIn.useBankedReset(c: Call): JSONObject {
    val account = c.me
    val expiresAt = account.bankedResets.remove(c.text("id"))
    if (expiresAt == null || expiresAt <= now()) fail(404, "This reset is no longer available.")
    account.quotaResetAt = now()
    return obj("state" to quota(account))
}

internal fun StandIn.exportProgress(c: Call) = c.me.let {
    obj(
        "schema" to 1, "kind" to "ixtavia-progress", "accountId" to it.id, "exportedAt" to now(),
        "records" to it.learning.values.toList(), "questions" to it.questions,
    )
}

internal fun StandIn.importProgress(c: Call): JSONObject {
    val account = c.me
    val data = c.json.optJSONObject("data")?.takeIf { it.optInt("schema") == 1 } ?: fail(400, "This file is not a progress export.")
    val records = data.optJSONArray("records")
    for (i in 0 until (records?.length() ?: 0)) {
        val record = records!!.optJSONObject(i)?.takeIf { it.optString("modelId").isNotBlank() } ?: continue
        val modelId = record.getString("modelId")
        mergeLearning(account, modelId, record.optLong("openedAt"), obj("opened" to (record.optLong("openedAt") > 0)))
        for (flag in listOf("completed", "bookmarked")) {
            if (record.optLong("${flag}At") > 0) mergeLearning(account, modelId, record.optLong("${flag}At"), obj(flag to record.optBoolean(flag)))
        }
    }
    val questions = data.optJSONArray("questions")
    for (i in 0 until (questions?.length() ?: 0)) {
        val question = questions!!.optJSONObject(i)?.takeIf { it.optString("id").isNotEmpty() } ?: continue
        if (account.questions.none { it.getString("id") == question.getString("id") }) account.questions += question
    }
    return obj("ok" to true, "records" to account.learning.size, "questions" to account.questions.size)
}

internal fun StandIn.clearProgress(c: Call): JSONObject {
    c.me.questions.clear()
    return obj("ok" to true)
}

// --- Notifications and system messages ---

internal fun StandIn.notifications(c: Call): JSONObject {
    val account = c.me
    val unread = account.messages.filter { !it.read }
    val latest = unread.maxByOrNull { it.createdAt }
    return obj(
        "accountId" to account.id,
        "system" to obj("unread" to unread.size, "latestId" to latest?.id, "latestAt" to latest?.createdAt),
        "direct" to directNotifications(account),
    )
}

internal fun StandIn.messages(c: Call): JSONObject {
    val account = c.me
    if (c.method == "POST") {
        val ids = c.json.optJSONArray("ids")?.let { array -> (0 until array.length()).map { array.optString(it) }.toSet() }
        val marked = account.messages.filter { !it.read && (ids == null || it.id in ids) }
        marked.forEach { it.read = true }
        return obj("updated" to marked.size, "unread" to account.messages.count { !it.read })
    }
    val limit = (c.query["limit"]?.toIntOrNull() ?: 50).coerceIn(1, 50)
    val before = c.query["before"]?.toLongOrNull() ?: Long.MAX_VALUE
    val older = account.messages.filter { it.createdAt < before }.sortedByDescending { it.createdAt }
    val page = older.take(limit)
    return obj(
        "messages" to page.map { obj("id" to it.id, "body" to it.body, "createdAt" to it.createdAt, "read" to it.read) },
        "unread" to account.messages.count { !it.read },
        "nextCursor" to page.lastOrNull()?.takeIf { older.size > limit }?.createdAt?.toString(),
    )
}

internal const val DAY = 24 * 60 * 60 * 1000L
