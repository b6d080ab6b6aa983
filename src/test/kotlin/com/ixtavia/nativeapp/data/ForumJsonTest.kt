/*
 * Checks how ForumJson reads feed pages and single posts from raw JSON, with chinese = false,
 * including how it treats malformed entries and placeholder values.
 */
package com.ixtavia.nativeapp.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ForumJsonTest {
    /**
     * A well-formed UUID, accepted as an image id, unlike the "../etc" id in the same post.
     */
    private val image = "0f0e0d0c-0b0a-4909-8807-060504030201"

    @Test
    fun feedPageKeepsPinnedPostsCursorAndReset() {
        val page = ForumJson.feed(
            """{"pinned":[{"id":"p1","pinned":true}],"posts":[{"id":"a"},"junk",{"id":"b"}],"nextCursor":1700000000000,"reset":true}""",
            chinese = false,
        )
        assertEquals(listOf("p1"), page.pinned.map { it.id })
        // The "junk" string entry is skipped and does not fail the whole page.
        assertEquals(listOf("a", "b"), page.posts.map { it.id })
        assertEquals(1_700_000_000_000L, page.nextCursor)
        assertEquals(true, page.reset)
        val last = ForumJson.feed("""{"posts":[],"nextCursor":null}""", chinese = false)
        assertNull(last.nextCursor)
        // An absent reset reads as false, and a null nextCursor stays null, marking the last page.
        assertEquals(false, last.reset)
    }

    @Test
    fun postFieldsComeFromTheirBlocksAuthorCountsAndViewer() {
        val post = ForumJson.post(
            """{"post":{"id":"p","section":"null","title":"Waves","createdAt":1700000000,
            "author":{"name":" ","handle":"null","isAdmin":true,"verified":true},
            "counts":{"like":3,"comment":2},"viewer":{"like":true},"tags":["#Physics","physics","bad tag"],
            "blocks":[{"kind":"paragraph","spans":[{"kind":"text","text":"a"},{"kind":"math","latex":"x^2"}]},
              {"kind":"image","mediaId":"$image","caption":"c"},{"kind":"image","mediaId":"../etc","caption":"d"},
              {"kind":"list","ordered":true,"items":[[{"kind":"text","text":"one"}]]}]}}""",
            chinese = false,
        )!!
        // The literal string "null" in section and in the author's handle is read as no value.
        assertNull(post.section)
        assertEquals("Waves", post.title)
        // createdAt in seconds becomes milliseconds.
        assertEquals(1_700_000_000_000L, post.createdAt)
        // A blank author name is shown as a dash.
        assertEquals("—", post.authorName)
        assertNull(post.authorHandle)
        assertEquals(true, post.authorIsAdmin && post.authorVerified)
        // Blocks are flattened with blank lines between them: spans are joined with math kept as
        // LaTeX, image captions are kept (even "d" of the refused image), and ordered list items
        // are numbered.
        assertEquals("ax^2\n\nc\n\nd\n\n1. one", post.body)
        // A count missing from counts reads as 0, as bookmarks does here.
        assertEquals(listOf(3, 0, 2), listOf(post.likes, post.bookmarks, post.comments))
        assertEquals(listOf(true, false), listOf(post.viewerLike, post.viewerBookmark))
        // Tags are lowercased with "#" stripped, so "#Physics" and "physics" merge, and "bad tag"
        // with its space is dropped.
        assertEquals(listOf("physics"), post.tags)
        // Only the image with the valid id reaches images.
        assertEquals(listOf(ForumImage(image, "c")), post.images)
        // JSON without a post object gives null.
        assertNull(ForumJson.post("""{"error":"gone"}""", chinese = false))
    }
}
