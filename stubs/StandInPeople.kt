// Part of the stand-in for IxtaVia's web API (StandIn.kt): people. Friends and friend requests, search by UID or
// @handle, follows with their privacy, and a profile's following / followers pages.
package com.ixtavia.nativeapp.standin

import java.util.UUID
import org.json.JSONObject

class FriendRequest(val id: String, val from: Account, val to: Account)

/** An account as [viewer] sees it in Friends and search: with the relation between them. */
private fun StandIn.card(account: Account, viewer: Account): JSONObject {
    val request = friendRequests.find { (it.from === viewer && it.to === account) || (it.from === account && it.to === viewer) }
    val relation = when {
        account === viewer -> "self"
        account.id in viewer.friends -> "friends"
        request?.from === viewer -> "outgoing"
        request != null -> "incoming"
        else -> "none"
    }
    return account.author().put("banner", account.banner).put("relation", relation).put("requestId", request?.id)
}

private fun StandIn.byHandle(handle: String) =
    accounts.find { it.handle.equals(handle.trim().removePrefix("@"), ignoreCase = true) } ?: fail(404, "No account uses this handle.")

internal fun StandIn.friends(c: Call): JSONObject {
    val me = c.me
    if (c.method == "POST") when (c.text("action")) {
        "request" -> {
            val target = byHandle(c.text("to"))
            if (target === me) fail(400, "You cannot add yourself.")
            if (target.id in me.friends) fail(409, "You are already friends.")
            val theirs = friendRequests.find { it.from === target && it.to === me }
            when {
                // Asking someone who already asked makes both friends.
                theirs != null -> befriend(theirs)
                friendRequests.none { it.from === me && it.to === target } -> {
                    friendRequests += FriendRequest(UUID.randomUUID().toString(), me, target)
                    notify(target, "${me.name} (@${me.handle}) sent you a friend request.")
                }
            }
        }
        "respond" -> {
            val request = friendRequests.find { it.id == c.text("id") && it.to === me } ?: fail(404, "This request is no longer open.")
            if (c.json.optBoolean("accept")) befriend(request) else friendRequests.remove(request)
        }
        "remove" -> {
            val other = byHandle(c.text("with"))
            me.friends -= other.id
            other.friends -= me.id
            friendRequests.removeIf { (it.from === me && it.to === other) || (it.from === other && it.to === me) }
        }
        else -> fail(400, "Unknown action.")
    }
    return obj(
        "friends" to accounts.filter { it.id in me.friends }.map { card(it, me) },
        "incoming" to friendRequests.filter { it.to === me }.map { card(it.from, me) },
        "outgoing" to friendRequests.filter { it.from === me }.map { card(it.to, me) },
    )
}

private fun StandIn.befriend(request: FriendRequest) {
    friendRequests.remove(request)
    request.from.friends += request.to.id
    request.to.friends += request.from.id
    notify(request.from, "${request.to.name} accepted your friend request.")
}

/** Finds one account by numeric UID or @handle; accounts hidden from search are found only by their friends. */
internal fun StandIn.friendSearch(c: Call): JSONObject {
    val me = c.me
    val query = c.query["q"].orEmpty().trim()
    val found = accounts.find { if (query.all(Char::isDigit)) it.uid.toString() == query else it.handle.equals(query.removePrefix("@"), ignoreCase = true) }
        ?.takeIf { !it.friendSearchHidden || it === me || it.id in me.friends }
    return obj("account" to found?.let { card(it, me) })
}

internal fun StandIn.follows(c: Call): JSONObject {
    if (c.method == "GET" && c.query["profile"] != null) return followsPage(c)
    val me = c.me
    when (c.method) {
        "POST" -> {
            val target = accounts.find { it.id == c.text("userId") } ?: fail(404, "This profile could not be found.")
            if (target === me) fail(400, "You cannot follow yourself.")
            if (!c.json.optBoolean("active")) me.following -= target.id
            else if (me.following.add(target.id)) notify(target, "${me.name} (@${me.handle}) started following you.")
        }
        "PATCH" -> {
            if (c.json.has("showFollowing")) me.showFollowing = c.json.optBoolean("showFollowing")
            if (c.json.has("showFollowers")) me.showFollowers = c.json.optBoolean("showFollowers")
        }
    }
    return obj(
        "accountId" to me.id, "following" to me.following.toList(),
        "privacy" to obj("showFollowing" to me.showFollowing, "showFollowers" to me.showFollowers),
    )
}

/** A profile's follow counts and, for kind following / followers, a page of 20 people when its owner shows the list. */
private fun StandIn.followsPage(c: Call): JSONObject {
    val profile = accounts.find { it.id == c.query["profile"] } ?: fail(404, "This profile could not be found.")
    val following = accounts.filter { it.id in profile.following }
    val followers = accounts.filter { profile.id in it.following }
    val kind = c.query["kind"]
    val shown = c.session?.account === profile || (kind == "following" && profile.showFollowing) || (kind == "followers" && profile.showFollowers)
    val people = if (!shown) emptyList() else if (kind == "following") following else if (kind == "followers") followers else emptyList()
    val offset = c.query["offset"]?.toIntOrNull() ?: 0
    return obj(
        "following" to following.size, "followers" to followers.size,
        "people" to people.drop(offset).take(20).map { obj("id" to it.id, "name" to it.name, "handle" to it.handle) },
        "nextOffset" to (offset + 20).takeIf { it < people.size },
    )
}
