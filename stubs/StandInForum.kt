// Part of the stand-in for IxtaVia's web API (StandIn.kt): the forum. Posts with blocks, tags, counts and the
// viewer's reactions; comments, views, trending, search, tags, a profile's publications, and the author's
// management of them (visibility, deletion).
package com.ixtavia.nativeapp.standin

import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class Comment(val id: String, val author: Account, val blocks: JSONArray, val createdAt: Long)

class Post(
    val id: String, val author: Account, val kind: String, val title: String?, val blocks: JSONArray,
    val tags: List<String>, val language: String, val createdAt: Long,
) {
    var visibility = "public"
    var views = 0
    var pinned = false
    val reactions = mapOf("like" to mutableSetOf<String>(), "bookmark" to mutableSetOf(), "repost" to mutableSetOf())
    val comments = mutableListOf<Comment>()

    fun visibleTo(viewer: Account?) =
        visibility == "public" || viewer === author || (visibility == "friends" && viewer != null && viewer.id in author.friends)
}

/** The plain text of paragraph blocks. */
internal fun text(blocks: JSONArray?): String = (0 until (blocks?.length() ?: 0))
    .mapNotNull { blocks!!.optJSONObject(it)?.optJSONArray("spans") }
    .joinToString("\n\n") { spans -> (0 until spans.length()).joinToString("") { spans.optJSONObject(it)?.optString("text").orEmpty() } }
    .trim()

internal fun Account.author() = obj(
    "id" to id, "uid" to uid, "name" to name, "handle" to handle, "avatarUrl" to avatarUrl,
    "verified" to (verification != null), "verification" to verification,
)

private fun Comment.json(viewer: Account?) = obj(
    "id" to id, "author" to obj("name" to author.name, "handle" to author.handle), "blocks" to blocks,
    "createdAt" to createdAt, "mine" to (viewer === author),
)

internal fun Post.json(viewer: Account?) = obj(
    "id" to id, "kind" to kind, "title" to title, "createdAt" to createdAt, "author" to author.author(), "blocks" to blocks,
    "tags" to tags, "mine" to (viewer === author), "pinned" to pinned, "topComments" to comments.take(2).map { it.json(viewer) },
    "counts" to obj(
        "like" to reactions.getValue("like").size, "bookmark" to reactions.getValue("bookmark").size,
        "repost" to reactions.getValue("repost").size, "comment" to comments.size, "view" to views,
    ),
    "viewer" to reactions.mapValues { viewer?.id in it.value },
)

internal fun StandIn.visiblePost(c: Call) =
    posts.find { it.id == c.id }?.takeIf { it.visibleTo(c.session?.account) } ?: fail(404, "This post could not be found.")

private fun StandIn.ownPost(c: Call) =
    posts.find { it.id == c.id }?.also { if (it.author !== c.me) fail(403, "Only the author can change this publication.") }
        ?: fail(404, "This post could not be found.")

internal fun StandIn.feed(c: Call): JSONObject {
    val viewer = c.session?.account
    val limit = (c.query["limit"]?.toIntOrNull() ?: 20).coerceIn(1, 50)
    val author = c.query["author"]
    val tag = c.query["tag"]
    val language = if (c.locale.startsWith("zh")) "zh" else "en"
    val visible = posts.filter { post ->
        post.visibleTo(viewer) && (tag == null || tag in post.tags) &&
            (author == null || author == post.author.id || author.equals(post.author.handle, ignoreCase = true)) &&
            (viewer?.hideOtherLanguage != true || post.language == language || post.author === viewer)
    }.sortedByDescending { it.createdAt }
    val before = c.query["before"]?.toLongOrNull()
    // Discover pages through a shuffle fixed by the seed, its cursor an offset; the latest feed by time.
    val (page, next) = if (c.query["feed"] == "discover") {
        val offset = (before ?: 0).toInt()
        val shuffled = visible.sortedBy { "${c.query["seed"]}:${it.id}".hashCode() }
        shuffled.drop(offset).take(limit) to (offset + limit).toLong().takeIf { it < shuffled.size }
    } else {
        val older = visible.filter { before == null || it.createdAt < before }
        older.take(limit).let { it to it.lastOrNull()?.createdAt?.takeIf { older.size > limit } }
    }
    // The pinned posts lead the first page.
    val pinned = visible.filter { it.pinned }.takeIf { before == null }.orEmpty()
    return obj(
        "pinned" to pinned.map { it.json(viewer) }, "posts" to page.map { it.json(viewer) }, "nextCursor" to next,
        "reset" to (before == null),
    )
}

/** Pins a post, as the site's staff do; the app only shows pinned posts. */
fun StandIn.pinPost(id: String) = synchronized(this) {
    (posts.find { it.id == id } ?: fail(404, "This post could not be found.")).pinned = true
}

internal fun StandIn.createPost(c: Call): JSONObject {
    val me = c.me
    val blocks = c.json.optJSONArray("blocks") ?: c.json.optJSONArray("bodyBlocks") ?: JSONArray()
    if (text(blocks).isEmpty()) fail(400, "Write something before publishing.")
    val title = c.text("title").ifEmpty { text(c.json.optJSONArray("titleBlocks")) }.ifEmpty { null }?.take(200)
    val given = c.json.optJSONArray("tags") ?: JSONArray()
    val tags = (0 until given.length()).map { given.optString(it).trim().removePrefix("#").lowercase() }
        .filter { Regex("[\\p{L}\\p{N}][\\p{L}\\p{N}_-]{0,31}").matches(it) }.distinct().take(8)
    val kind = c.text("kind").takeIf { it == "article" } ?: "post"
    val post = Post(UUID.randomUUID().toString(), me, kind, title, blocks, tags, if (c.locale.startsWith("zh")) "zh" else "en", tick())
    posts += post
    return obj("post" to post.json(me))
}

internal fun StandIn.comments(c: Call): JSONObject {
    val post = visiblePost(c)
    if (c.method == "GET") return obj("comments" to post.comments.map { it.json(c.session?.account) })
    val me = c.me
    val blocks = c.json.optJSONArray("blocks") ?: c.json.optJSONArray("bodyBlocks")
    if (text(blocks).isEmpty()) fail(400, "Write a comment first.")
    val comment = Comment(UUID.randomUUID().toString(), me, blocks!!, tick())
    post.comments += comment
    if (post.author !== me) notify(post.author, "${me.name} commented on your post “${post.title ?: text(post.blocks).take(40)}”.")
    return obj("comment" to comment.json(me))
}

internal fun StandIn.react(c: Call): JSONObject {
    val me = c.me
    val post = visiblePost(c)
    val set = post.reactions[c.text("kind")] ?: fail(400, "Unknown reaction.")
    if (c.json.optBoolean("active")) set += me.id else set -= me.id
    return obj("post" to post.json(me))
}

internal fun StandIn.view(c: Call): JSONObject {
    visiblePost(c).views++
    return obj("ok" to true)
}

internal fun StandIn.trending(c: Call): JSONObject {
    val limit = (c.query["limit"]?.toIntOrNull() ?: 5).coerceIn(1, 10)
    val ranked = posts.filter { it.visibility == "public" && it.title != null }
        .sortedByDescending { it.reactions.getValue("like").size * 3 + it.comments.size * 2 + it.views }
    return obj("posts" to ranked.take(limit).map { obj("id" to it.id, "title" to it.title, "excerpt" to text(it.blocks).take(140)) })
}

internal fun StandIn.search(c: Call): JSONObject {
    val query = c.query["q"].orEmpty().trim()
    if (query.length < 2) fail(400, "Search for at least 2 characters.")
    val viewer = c.session?.account
    val found = posts.filter { it.visibleTo(viewer) && ("${it.title.orEmpty()}\n${text(it.blocks)}").contains(query, ignoreCase = true) }
    return obj("posts" to found.sortedByDescending { it.createdAt }.take((c.query["limit"]?.toIntOrNull() ?: 24).coerceIn(1, 24)).map { it.json(viewer) })
}

internal fun StandIn.tags(c: Call): JSONObject {
    val prefix = c.query["q"].orEmpty().trim().removePrefix("#").lowercase()
    val uses = posts.filter { it.visibleTo(c.session?.account) }.flatMap { it.tags }.filter { it.startsWith(prefix) }
        .groupingBy { it }.eachCount()
    return obj("tags" to uses.entries.sortedWith(compareBy({ -it.value }, { it.key })).take(12).map { obj("tag" to it.key, "uses" to it.value) })
}

internal fun StandIn.publications(c: Call): JSONObject {
    val handle = c.query["handle"].orEmpty().removePrefix("@")
    val account = accounts.find { it.handle.equals(handle, ignoreCase = true) } ?: fail(404, "No account uses this handle.")
    val viewer = c.session?.account
    return obj("posts" to posts.filter { it.author === account && it.visibleTo(viewer) }.sortedByDescending { it.createdAt }.map { it.json(viewer) })
}

// --- The author's management of their publications ---

internal fun StandIn.management(c: Call): JSONObject {
    val me = c.me
    val mine = posts.filter { it.author === me }.sortedByDescending { it.createdAt }
    return obj(
        "posts" to mine.map {
            obj(
                "id" to it.id, "kind" to it.kind, "createdAt" to it.createdAt, "visibility" to it.visibility, "pinned" to it.pinned,
                "languages" to listOf(it.language), "titles" to obj(it.language to it.title),
                "counts" to obj("comment" to it.comments.size, "like" to it.reactions.getValue("like").size, "view" to it.views),
                "canAddLanguage" to true,
            )
        },
        "capabilities" to obj("nativeLanguageEditor" to true),
    )
}

internal fun StandIn.setVisibility(c: Call): JSONObject {
    val post = ownPost(c)
    post.visibility = c.text("visibility").takeIf { it in setOf("public", "friends", "private") } ?: fail(400, "Choose public, friends or private.")
    return obj("ok" to true, "id" to post.id, "visibility" to post.visibility)
}

internal fun StandIn.deletePost(c: Call): JSONObject {
    posts.remove(ownPost(c))
    return obj("ok" to true, "id" to c.id)
}
