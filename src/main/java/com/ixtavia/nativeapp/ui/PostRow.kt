/*
 * Renders one forum post as a card: a header with avatar, author and relative time, an optional
 * title, a body cut to four lines, tag links and a row of three counters. Each tap is routed by
 * where it lands. The card opens the post, and the author column opens the profile only when there
 * is a handle. Each tag reports its own name. The like and bookmark counters act only when their
 * callbacks are given. PostCount draws each counter, tinting it gold when the viewer has reacted
 * and making it a button only when it has a non-null onClick. The comment counter is never a
 * button.
 */
package com.ixtavia.nativeapp.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material.icons.outlined.ThumbUp
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.ixtavia.nativeapp.data.ForumPost

/**
 * One post in a list: author, title, an excerpt, its tags and counts. The reactions are buttons
 * only where the list passes onLike and onBookmark.
 */
@Composable
fun PostRow(
    post: ForumPost,
    locale: String,
    onOpen: () -> Unit,
    onTag: (String) -> Unit,
    onOpenProfile: (String) -> Unit,
    onLike: (() -> Unit)? = null,
    onBookmark: (() -> Unit)? = null,
) {
    val ax = axThemeColors
    val strings = stringsFor(locale)
    // The whole card opens the post, while enabled inner clickables, such as the author column and
    // the tags, handle their own taps.
    AxFrameCard(contentPadding = PaddingValues(16.dp), onClick = onOpen) {
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            AccountAvatar(post.authorName, post.authorAvatarUrl, 32)
            // Authors without a handle have no profile to open.
            Column(Modifier.weight(1f).clickable(enabled = post.authorHandle != null) { post.authorHandle?.let(onOpenProfile) }) {
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(post.authorName, color = ax.ink, style = MaterialTheme.typography.titleSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    if (post.authorVerified) Icon(AppSymbols.verified, post.authorVerification, Modifier.size(14.dp), tint = ax.gold)
                }
                MetaText(formatRelativeTime(post.createdAt, locale))
            }
            // With a null content description the pin icon is decorative and is not announced by
            // accessibility services.
            if (post.pinned) Icon(AppSymbols.pin, null, Modifier.size(14.dp), tint = ax.gold)
        }
        // A null or blank title adds neither the text nor its spacer, so the body then sits 6 dp
        // under the header.
        post.title?.takeIf { it.isNotBlank() }?.let {
            Spacer(Modifier.height(10.dp))
            Text(it, color = ax.ink, style = MaterialTheme.typography.titleMedium)
        }
        Spacer(Modifier.height(6.dp))
        // The body is capped at four lines and ends with an ellipsis when it runs longer.
        Text(post.body, color = ax.inkSecondary, style = MaterialTheme.typography.bodyMedium, maxLines = 4, overflow = TextOverflow.Ellipsis)
        if (post.tags.isNotEmpty()) {
            Spacer(Modifier.height(8.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // Every tag is shown with a '#' prefix and has its own click, which reports the
                // bare tag without the '#'.
                post.tags.forEach { tag ->
                    Text("#$tag", Modifier.clickable(role = Role.Button) { onTag(tag) }, color = ax.gold, style = MaterialTheme.typography.labelMedium)
                }
            }
        }
        Spacer(Modifier.height(10.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(18.dp), verticalAlignment = Alignment.CenterVertically) {
            PostCount(Icons.Outlined.ThumbUp, post.likes, post.viewerLike, strings.like, onLike)
            PostCount(AppSymbols.bookmark, post.bookmarks, post.viewerBookmark, strings.save, onBookmark)
            // Comments are always drawn as not reacted and get no click handler, so this counter
            // only displays the number.
            PostCount(Icons.Outlined.ChatBubbleOutline, post.comments, false, strings.comments, null)
        }
    }
}

// A count with its icon, gold when the viewer has reacted; a button when onClick is given.
@Composable
private fun PostCount(icon: ImageVector, count: Int, active: Boolean, label: String, onClick: (() -> Unit)?) {
    val ax = axThemeColors
    // The active flag sets one tint for both the icon and the number.
    val tint = if (active) ax.gold else ax.muted
    Row(
        if (onClick != null) Modifier.clickable(role = Role.Button, onClick = onClick) else Modifier,
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The label serves as the icon's content description, the text that accessibility services
        // read for the counter.
        Icon(icon, label, Modifier.size(16.dp), tint = tint)
        Text("$count", color = tint, style = MaterialTheme.typography.labelMedium)
    }
}
