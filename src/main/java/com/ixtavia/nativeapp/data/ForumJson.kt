/*
 * Turns raw JSON response strings into the app's model objects: the course catalog, forum feed
 * pages, posts and comments, trending items, system messages, learning records and the signed-in
 * user. Each public entry point builds a JSONObject from the string, so malformed text throws
 * JSONException, while missing keys fall back to the optXxx defaults and unusable array entries
 * are skipped. Posts all go through toPost, which reuses blocksToText, postImages and comments(),
 * so a post's body, images and top comments follow the same rules as standalone comments. The
 * object keeps no mutable state; its only field is a constant set.
 */
package com.ixtavia.nativeapp.data

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** Pure JSON -> model parsing for forum, course and account payloads. Framework-free. */
object ForumJson {

    /**
     * Track entries that are not objects or have a blank id are dropped, and distinctBy keeps only
     * the first track for each repeated id. The courses come from the same raw string through
     * courses(), so one payload fills both lists, and a missing "tracks" array still leaves the
     * course list intact.
     */
    fun catalog(raw: String, chinese: Boolean): CourseCatalog {
        val array = JSONObject(raw).optJSONArray("tracks")
        val tracks = if (array == null) emptyList()
        else (0 until array.length()).mapNotNull { i ->
            val item = array.optJSONObject(i) ?: return@mapNotNull null
            val id = item.optString("id")
            if (id.isBlank()) return@mapNotNull null
            val models = item.optJSONArray("models")
            CourseTrack(
                id,
                item.optString("discipline"),
                item.optString("title"),
                item.optString("summary"),
                item.optString("levelLabel"),
                if (models == null) emptyList() else (0 until models.length()).map { models.optString(it) },
            )
        }.distinctBy { it.id }
        return CourseCatalog(courses(raw, chinese), tracks)
    }

    /**
     * Pinned posts and regular posts use the same parsePostList rules, and a missing array for
     * either gives an empty list. reset defaults to false.
     */
    fun feed(raw: String, chinese: Boolean): FeedPage {
        val obj = JSONObject(raw)
        return FeedPage(
            pinned = parsePostList(obj.optJSONArray("pinned"), chinese),
            posts = parsePostList(obj.optJSONArray("posts"), chinese),
            nextCursor = if (obj.isNull("nextCursor")) null else obj.optLong("nextCursor"),
            reset = obj.optBoolean("reset"),
        )
    }

    /**
     * Reads only the "posts" array, so a payload with pinned posts or a cursor still yields just
     * the plain post list.
     */
    fun publications(raw: String, chinese: Boolean): List<ForumPost> =
        parsePostList(JSONObject(raw).optJSONArray("posts"), chinese)

    /**
     * An entry needs a non-blank id and a title that is still non-blank after trimming. For
     * example, a title of "   " drops the entry, while a blank excerpt is kept as "".
     */
    fun trending(raw: String): List<TrendingPost> {
        val array = JSONObject(raw).optJSONArray("posts") ?: return emptyList()
        val result = mutableListOf<TrendingPost>()
        for (i in 0 until array.length()) {
            val item = array.optJSONObject(i) ?: continue
            val id = item.optString("id")
            val title = item.optString("title").trim()
            if (id.isBlank() || title.isBlank()) continue
            result.add(TrendingPost(id, title, item.optString("excerpt").trim()))
        }
        return result
    }

    /**
     * Returns null when "post" is missing or is not an object.
     */
    fun post(raw: String, chinese: Boolean): ForumPost? =
        JSONObject(raw).optJSONObject("post")?.let { toPost(it, chinese) }

    /**
     * Entries are kept even without an id, which then becomes "". A missing or blank author name
     * becomes "—", and the handle becomes null when blank or the text "null". createdAt goes
     * through epochToMillis: 1700000000 (seconds) becomes 1700000000000, a value already in
     * milliseconds passes through, and a missing value (0) stays 0. toPost also calls this for a
     * post's top comments.
     */
    fun comments(raw: String, chinese: Boolean): List<ForumComment> {
        val array = JSONObject(raw).optJSONArray("comments") ?: return emptyList()
        val result = mutableListOf<ForumComment>()
        for (i in 0 until array.length()) {
            val item = array.optJSONObject(i) ?: continue
            val author = item.optJSONObject("author")
            result.add(
                ForumComment(
                    item.optString("id"),
                    author?.optString("name").orEmpty().ifBlank { "—" },
                    author?.optString("handle")?.takeIf { it.isNotBlank() && it != "null" },
                    blocksToText(item.optJSONArray("blocks")),
                    epochToMillis(item.optLong("createdAt")),
                    item.optBoolean("mine"),
                ),
            )
        }
        return result
    }

    /**
     * Parses exactly like post(); the annotation only declares the JSONException that
     * JSONObject(raw) throws on malformed text.
     */
    @Throws(JSONException::class)
    fun postOf(raw: String, chinese: Boolean): ForumPost? =
        JSONObject(raw).optJSONObject("post")?.let { toPost(it, chinese) }

    /**
     * Message entries that are not objects are skipped, with no check on id or body. unread
     * defaults to 0.
     */
    fun messages(raw: String): MessagesPage {
        val obj = JSONObject(raw)
        val messages = obj.optJSONArray("messages")
        val parsed = if (messages == null) emptyList()
        else (0 until messages.length()).mapNotNull { j ->
            val entry = messages.optJSONObject(j) ?: return@mapNotNull null
            SystemMessage(
                id = entry.optString("id"),
                body = entry.optString("body"),
                createdAt = epochToMillis(entry.optLong("createdAt")),
            )
        }
        return MessagesPage(
            messages = parsed,
            unread = obj.optInt("unread"),
            nextCursor = if (!obj.isNull("nextCursor")) obj.optString("nextCursor").ifBlank { null } else null,
        )
    }

    /**
     * A record needs a non-blank modelId. The three timestamps are stored as read, without
     * epochToMillis, so any missing one is 0.
     */
    fun learning(raw: String): List<LearningRecord> {
        val records = JSONObject(raw).optJSONArray("records") ?: return emptyList()
        val result = mutableListOf<LearningRecord>()
        for (i in 0 until records.length()) {
            val item = records.optJSONObject(i) ?: continue
            val modelId = item.optString("modelId")
            if (modelId.isBlank()) continue
            result.add(
                LearningRecord(
                    modelId,
                    item.optLong("openedAt"),
                    item.optBoolean("completed"),
                    item.optLong("completedAt"),
                    item.optBoolean("bookmarked"),
                    item.optLong("bookmarkedAt"),
                ),
            )
        }
        return result
    }

    /**
     * Returns null when the payload has no "user" object. hasPassword defaults to true when the
     * key is absent, unlike the other flags, which default to false. The locale is kept only if it
     * is exactly one of the eight listed codes. For example, "en-US" or "pt" becomes null.
     */
    fun user(raw: String): SessionUser? {
        val user = JSONObject(raw).optJSONObject("user") ?: return null
        return SessionUser(
            id = user.optString("id"),
            name = user.optString("name"),
            handle = user.optString("handle").takeIf { it.isNotBlank() && it != "null" },
            email = user.optString("email"),
            isAdmin = user.optBoolean("isAdmin"),
            uid = user.optLong("uid"),
            avatarUrl = user.nullableText("avatarUrl"),
            hasPassword = user.optBoolean("hasPassword", true),
            hasGoogle = user.optBoolean("hasGoogle"),
            friendSearchHidden = user.optBoolean("friendSearchHidden"),
            hideOtherLanguage = user.optBoolean("hideOtherLanguage"),
            locale = user.nullableText("locale")
                ?.takeIf { it in setOf("de", "en", "es", "fr", "ja", "ko", "zh", "zh-hant") },
            verified = user.optBoolean("verified"),
            verification = user.nullableText("verification"),
        )
    }

    /**
     * Entries that are not objects are skipped. Entries with a blank id are still built and are
     * removed only by the final filter. Tags are trimmed and blank ones dropped, so ["a", " ", " b
     * "] gives ["a", "b"]. english is null when blank, and levelLabel falls back to the raw
     * "level" text.
     */
    fun courses(raw: String, chinese: Boolean): List<Course> {
        val models = JSONObject(raw).optJSONArray("models") ?: return emptyList()
        val parsed = mutableListOf<Course>()
        for (i in 0 until models.length()) {
            val item = models.optJSONObject(i) ?: continue
            val status = item.optString("status")
            val tagArray = item.optJSONArray("tags")
            val tags = if (tagArray == null) emptyList()
                else (0 until tagArray.length()).mapNotNull { idx ->
                    tagArray.optString(idx).trim().ifBlank { null }
                }
            val id = item.optString("id")
            val discipline = item.optString("discipline")
            val title = item.optString("title")
            val english = item.optString("english").takeIf { it.isNotBlank() }
            val summary = item.optString("summary")
            val level = item.optString("level")
            val levelLabel = item.optString("levelLabel").ifBlank { item.optString("level") }
            // The age is kept only when both numbers are in 1..100. For example, western 20 with
            // eastern 0 gives null, and so does a missing key, since optInt returns 0.
            val learningAge = item.optJSONObject("learningAge")?.let { age ->
                LearningAge(age.optInt("western"), age.optInt("eastern"))
                    .takeIf { it.western in 1..100 && it.eastern in 1..100 }
            }
            // "track" is preferred; "trackId" is read only when "track" is blank or absent.
            val trackId = item.optString("track").ifBlank { item.optString("trackId") }
            // Without an explicit access value, a "ready" course becomes "signin" and every other
            // status, including an empty one, becomes "planned".
            val access = item.optString("access").ifBlank { if (status == "ready") "signin" else "planned" }
            // "previewRaster" wins; "preview" is read only when "previewRaster" is blank or "null".
            val previewRaster = item.optString("previewRaster").takeIf { it.isNotBlank() && it != "null" }
                ?: item.optString("preview").takeIf { it.isNotBlank() && it != "null" }
            // Treats the text "null" the same as blank, so a JSON null read through optString also
            // ends up as a Kotlin null.
            val previewBand = item.optString("previewBand")
                .takeIf { it.isNotBlank() && it != "null" }
            parsed.add(
                Course(
                    id, discipline, title, english, summary, level, levelLabel, status,
                    trackId, access, previewRaster, learningAge, previewBand, tags,
                ),
            )
        }
        // Drops courses whose id is blank, after all fields have been read.
        return parsed.filter { it.id.isNotBlank() }
    }

    /**
     * A null array gives an empty list, and entries that are not objects are dropped. toPost
     * always returns a post, so there is no filtering by id here.
     */
    private fun parsePostList(array: JSONArray?, chinese: Boolean): List<ForumPost> {
        if (array == null) return emptyList()
        return (0 until array.length()).mapNotNull { i ->
            array.optJSONObject(i)?.let { toPost(it, chinese) }
        }
    }

    /**
     * A missing author gives the name "—", isAdmin false and uid 0. Missing counts make every
     * counter 0. Tags go through PersonalizationJson.normalizeTag, are deduplicated after
     * normalizing, and are capped at the first 8. Viewer flags are true only when a "viewer"
     * object exists and the flag is true. For top comments, the array is wrapped as {"comments":
     * [...]} and serialized, so comments() can parse it with the same rules; only the first two
     * are kept.
     */
    private fun toPost(item: JSONObject, chinese: Boolean): ForumPost {
        val author = item.optJSONObject("author")
        val counts = item.optJSONObject("counts")
        return ForumPost(
            id = item.optString("id"),
            section = item.optString("section").takeIf { it.isNotBlank() && it != "null" },
            title = item.optString("title").takeIf { it.isNotBlank() && it != "null" },
            createdAt = epochToMillis(item.optLong("createdAt")),
            authorName = author?.optString("name").orEmpty().ifBlank { "—" },
            authorHandle = author?.optString("handle")?.takeIf { it.isNotBlank() && it != "null" },
            authorIsAdmin = author?.optBoolean("isAdmin") ?: false,
            body = blocksToText(item.optJSONArray("blocks")),
            likes = counts?.optInt("like") ?: 0,
            bookmarks = counts?.optInt("bookmark") ?: 0,
            reposts = counts?.optInt("repost") ?: 0,
            comments = counts?.optInt("comment") ?: 0,
            views = counts?.optInt("view") ?: 0,
            pinned = item.optBoolean("pinned"),
            mine = item.optBoolean("mine"),
            kind = item.optString("kind").takeIf { it.isNotBlank() && it != "null" },
            tags = item.optJSONArray("tags")?.let { arr ->
                (0 until arr.length())
                    .mapNotNull { idx -> PersonalizationJson.normalizeTag(arr.optString(idx)) }
                    .distinct().take(8)
            } ?: emptyList(),
            viewerLike = item.optJSONObject("viewer")?.optBoolean("like") == true,
            viewerBookmark = item.optJSONObject("viewer")?.optBoolean("bookmark") == true,
            viewerRepost = item.optJSONObject("viewer")?.optBoolean("repost") == true,
            images = postImages(item.optJSONArray("blocks")),
            topComments = comments(
                JSONObject().put("comments", item.optJSONArray("topComments") ?: JSONArray()).toString(),
                chinese,
            ).take(2),
            authorAvatarUrl = author?.optString("avatarUrl")?.takeIf { it.isNotBlank() && it != "null" },
            authorId = author?.nullableText("id"),
            authorUid = author?.optLong("uid") ?: 0,
            authorVerified = author?.optBoolean("verified") ?: false,
            authorVerification = author?.nullableText("verification"),
        )
    }

    /**
     * Walks the blocks depth-first, descending into "document", "attrs.block" and each "content"
     * child, because images can sit inside rich-text documents or embedded blocks. An image is
     * taken only when kind is "image" and mediaId is exactly 36 hex digits or hyphens.
     */
    private fun postImages(blocks: JSONArray?): List<ForumImage> {
        val images = mutableListOf<ForumImage>()
        fun visit(value: JSONObject, depth: Int) {
            // Stops below depth 32 and once 32 images are collected. Duplicates count toward that
            // cap before distinctBy removes them, so the result can hold fewer than 32.
            if (depth > 32 || images.size >= 32) return
            if (value.optString("kind") == "image") {
                val id = value.optString("mediaId")
                // matches() tests the whole string, so "abc" or a 37-character id is rejected, and
                // the caption is taken as is.
                if (id.matches(Regex("[0-9a-fA-F-]{36}"))) {
                    images.add(ForumImage(id, value.optString("caption")))
                }
            }
            value.optJSONObject("document")?.let { visit(it, depth + 1) }
            value.optJSONObject("attrs")?.optJSONObject("block")?.let { visit(it, depth + 1) }
            value.optJSONArray("content")?.let { children ->
                for (idx in 0 until children.length()) children.optJSONObject(idx)?.let { visit(it, depth + 1) }
            }
        }
        // Top-level blocks start at depth 0; entries that are not objects are ignored.
        blocks?.let { all -> for (idx in 0 until all.length()) all.optJSONObject(idx)?.let { visit(it, 0) } }
        return images.distinctBy { it.mediaId }
    }

    /** Flatten structured blocks to plain text. */
    fun blocksToText(blocks: JSONArray?): String {
        // A null array gives "". Each block kind contributes its readable text, and blocks of any
        // other kind add nothing.
        if (blocks == null) return ""
        val parts = mutableListOf<String>()
        for (i in 0 until blocks.length()) {
            val block = blocks.optJSONObject(i) ?: continue
            when (block.optString("kind")) {
                "paragraph" -> parts.add(spansText(block.optJSONArray("spans")))
                "richtext" -> parts.add(documentText(block.optJSONObject("document")))
                "math" -> parts.add(block.optString("latex"))
                "reference" -> parts.add(block.optString("title"))
                "file" -> parts.add(block.optString("name"))
                "image" -> parts.add(block.optString("caption"))
                "list" -> {
                    // A list without an "items" array skips the whole block through the outer
                    // loop.
                    val items = block.optJSONArray("items") ?: continue
                    val ordered = block.optBoolean("ordered")
                    for (j in 0 until items.length()) {
                        // Numbering restarts at 1 for each list. Two ordered items "a" and "b"
                        // give "1. a" and "2. b"; unordered items get "• " instead.
                        val prefix = if (ordered) "${j + 1}. " else "• "
                        parts.add(prefix + spansText(items.optJSONArray(j)))
                    }
                }
                "table" -> {
                    // The header row comes first, then each body row. Cells are joined as "x  |
                    // y", and rows that are not arrays are skipped.
                    block.optJSONArray("header")?.let { header ->
                        val cells = (0 until header.length()).map { header.optString(it) }
                        parts.add(cells.joinToString("  |  "))
                    }
                    block.optJSONArray("rows")?.let { rows ->
                        for (r in 0 until rows.length()) {
                            val row = rows.optJSONArray(r) ?: continue
                            val cells = (0 until row.length()).map { row.optString(it) }
                            parts.add(cells.joinToString("  |  "))
                        }
                    }
                }
            }
        }
        // Blank parts are removed and the rest are separated by a blank line. Parts can hold their
        // own newlines, for example from rich text, so any run of three or more newlines is
        // reduced to two before trimming.
        return parts
            .filter { it.isNotBlank() }
            .joinToString("\n\n")
            .replace(Regex("\n{3,}"), "\n\n")
            .trim()
    }

    /**
     * Spans are joined with no separator. Math spans contribute their LaTeX source and all other
     * spans their "text", so a text span "x = " followed by a math span "\\pi" gives "x = \\pi".
     */
    private fun spansText(spans: JSONArray?): String {
        if (spans == null) return ""
        val sb = StringBuilder()
        for (i in 0 until spans.length()) {
            val span = spans.optJSONObject(i) ?: continue
            sb.append(if (span.optString("kind") == "math") span.optString("latex") else span.optString("text"))
        }
        return sb.toString()
    }

    /**
     * Node types in this set are placed on their own line by documentText.
     */
    private val BLOCK_TYPES =
        setOf("paragraph", "heading", "bulletList", "orderedList", "listItem", "blockquote", "codeBlock", "horizontalRule")

    /**
     * Recursively walks a rich-text tree of "type", "text" and "content" nodes. inlineMath,
     * hardBreak and forumEmbed nodes write their output and return, so their children are never
     * visited. Any other node appends its "text", if present, and then walks its children.
     */
    private fun documentText(document: JSONObject?): String {
        if (document == null) return ""
        val sb = StringBuilder()
        fun walk(node: JSONObject?) {
            if (node == null) return
            when (node.optString("type")) {
                "inlineMath" -> { sb.append(node.optJSONObject("attrs")?.optString("latex").orEmpty()); return }
                "hardBreak" -> { sb.append('\n'); return }
                // Embedded blocks render in place, inside the document.
                "forumEmbed" -> {
                    node.optJSONObject("attrs")?.optJSONObject("block")?.let { block ->
                        sb.append(embeddedText(block)).append('\n')
                    }
                    return
                }
            }
            if (node.has("text")) sb.append(node.optString("text"))
            val content = node.optJSONArray("content") ?: return
            for (i in 0 until content.length()) {
                val child = content.optJSONObject(i) ?: continue
                // Block-level nodes get newline separation.
                val isBlock = child.optString("type") in BLOCK_TYPES
                if (isBlock) {
                    // A newline is added before and after a block child only if the buffer is
                    // non-empty and does not already end with one. Nested blocks such as
                    // bulletList, listItem and paragraph therefore share a single newline: two
                    // paragraphs "a" and "b" give "a\nb", not "a\n\n\nb".
                    if (sb.isNotEmpty() && !sb.endsWith("\n")) sb.append('\n')
                }
                walk(child)
                if (isBlock) {
                    if (sb.isNotEmpty() && !sb.endsWith("\n")) sb.append('\n')
                }
            }
        }
        walk(document)
        // trim removes the leading or trailing newlines left by the first or last block.
        return sb.toString().trim()
    }

    /** Readable text for an embedded (forumEmbed) block. */
    private fun embeddedText(block: JSONObject): String = when (block.optString("kind")) {
        "paragraph" -> spansText(block.optJSONArray("spans"))
        "reference" -> block.optString("title")
        "file" -> block.optString("name")
        "math" -> block.optString("latex")
        "image" -> block.optString("caption")
        else -> ""
    }

    // Values below 10^10 are treated as epoch seconds.
    internal fun epochToMillis(value: Long): Long =
        if (value in 1L until 10_000_000_000L) value * 1000L else value
}
