/*
 * Draws one catalog row for a course: a fixed-width thumbnail, a text column with a discipline and
 * level line, the title, summary and tag chips, and a column of bookmark and completion toggles,
 * ending in a divider. Preview permission comes from NativeLessonNavigationPolicy, offline
 * availability from the OfflineLibrary, and bookmark and completion state from the LearningRecord.
 * Every tap leaves through the callbacks, and the row keeps no state of its own beyond the tag
 * strip's scroll position. Two small private helpers write a localized expanded or collapsed state
 * into accessibility semantics and forward a section's id to a selection callback.
 */
package com.ixtavia.nativeapp.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Bookmark
import androidx.compose.material.icons.outlined.BookmarkBorder
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material.icons.outlined.RadioButtonUnchecked
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixtavia.nativeapp.R
import com.ixtavia.nativeapp.data.Course
import com.ixtavia.nativeapp.data.CourseSection
import com.ixtavia.nativeapp.data.LearningRecord
import com.ixtavia.nativeapp.data.NativeLessonNavigationPolicy
import com.ixtavia.nativeapp.data.OfflineLibrary

/**
 * Sets the stateDescription semantics property on the receiver it is given, so an expandable
 * element announces its current state rather than only its label.
 */
private fun learningTrackStateDescription(
    expanded: Boolean,
    locale: String,
    semantics: SemanticsPropertyReceiver
) {
    // The state text is localized by passing all three variants to tr with the locale.
    semantics.stateDescription = if (expanded) {
        tr(locale, "Expanded", "已展开", "Expandido")
    } else {
        tr(locale, "Collapsed", "已收起", "Contraído")
    }
}

/**
 * Hands onSelect only the section's id, so the caller receives a String key rather than the
 * CourseSection object.
 */
private fun courseSectionSelected(onSelect: (String) -> Unit, section: CourseSection) {
    onSelect(section.id)
}

/**
 * Stateless: canPreview, offline, bookmarked and completed are worked out again from course,
 * record and library on each recomposition, and each of the four callbacks is fired only by its
 * own control.
 */
@Composable
internal fun CourseRow(
    course: Course,
    locale: String,
    labels: Strings,
    record: LearningRecord?,
    library: OfflineLibrary?,
    onTagClick: (String) -> Unit,
    onBookmark: () -> Unit,
    onToggleComplete: () -> Unit,
    onClick: () -> Unit
) {
    val ax = axThemeColors
    // Non-previewable courses are dimmed to 0.58 alpha, get no row click and show the planned
    // badge.
    val canPreview = NativeLessonNavigationPolicy.canPreview(course)
    // Offline needs both open access and a library copy for this course in the current locale; a
    // null library always counts as not offline.
    val offline = course.access == "open" && library?.contains(course.id, locale) == true
    // A missing record counts as neither bookmarked nor completed.
    val bookmarked = record?.bookmarked == true
    val completed = record?.completed == true

    // The alpha sits on the outer column, so it dims the bookmark and completion buttons too, yet
    // those buttons are not gated by canPreview and still respond on a dimmed row.
    Column(modifier = Modifier
        .fillMaxWidth()
        .alpha(if (canPreview) 1f else 0.58f)) {
        // clickable comes before padding, so the 16dp vertical padding is part of the tap and
        // ripple area; when canPreview is false, then(Modifier) adds nothing and the row takes no
        // taps.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .then(if (canPreview) Modifier.clickable(onClickLabel = labels.openLesson, role = Role.Button, onClick = onClick) else Modifier)
                .padding(vertical = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.Top
        ) {
            // A 104dp width at this aspect ratio gives a thumbnail about 65.4dp tall (104 /
            // 1.5894737). Clipping before the background rounds the tray colour, and the border
            // reuses the same 12dp shape so the two outlines line up.
            Box(
                modifier = Modifier
                    .width(104.dp)
                    .aspectRatio(1.5894737f)
                    .clip(RoundedCornerShape(12.dp))
                    .background(ax.tray)
                    .border(1.dp, ax.line, RoundedCornerShape(12.dp)),
                contentAlignment = Alignment.Center
            ) {
                // The preview path is tried with previewBand as its fallback path, and the library
                // is passed so PublicPreview can use an offline copy; the last lambda is the
                // placeholder content, an outlined image icon in a FallbackBox built from the tray
                // and warm colours.
                PublicPreview(
                    path = course.preview,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                    fallbackPath = course.previewBand,
                    offline = library
                ) {
                    FallbackBox(ax.tray, ax.warm) {
                        Icon(Icons.Outlined.Image, stringResource(R.string.catalog_fallback_content), tint = ax.muted, modifier = Modifier.size(30.dp))
                    }
                }
            }
            // Weight 1 gives this column whatever width the thumbnail and the button column leave.
            Column(modifier = Modifier.weight(1f)) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Blank parts are dropped before joining, so a blank level gives just the
                    // discipline with no trailing " · ". weight(1f, fill = false) lets this text
                    // shrink to leave room for the badge, but it never stretches wider than its
                    // own content.
                    Text(
                        listOf(sectionLabel(locale, course.discipline, labels.all), course.levelLabel).filter { it.isNotBlank() }.joinToString(" · "),
                        color = ax.muted,
                        style = MaterialTheme.typography.bodySmall,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.weight(1f, fill = false)
                    )
                    // At most one badge shows, and offline wins, so an offline course never shows
                    // the planned badge.
                    if (offline) AxPillBadge(tr(locale, "Offline", "离线可用", "Sin conexión"), tone = AxPillTone.Ok)
                    else if (!canPreview) AxPillBadge(labels.planned, tone = AxPillTone.Neutral)
                }
                Spacer(Modifier.height(4.dp))
                // The title is chosen for the row's locale and capped at two lines, with the line
                // height set so a two-line title has a fixed height.
                Text(
                    course.displayTitle(locale),
                    style = MaterialTheme.typography.titleMedium.copy(fontSize = 17.sp, fontWeight = FontWeight.Medium, lineHeight = 22.sp),
                    color = ax.ink,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
                // The spacer sits inside the check so a blank summary leaves no extra gap.
                if (course.summary.isNotBlank()) {
                    Spacer(Modifier.height(4.dp))
                    Text(
                        course.summary,
                        style = MaterialTheme.typography.bodySmall,
                        color = ax.inkSecondary,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis
                    )
                }
                // The whole tag strip, including its 8dp top padding, is left out when the course
                // has no tags.
                if (course.tags.isNotEmpty()) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .horizontalScroll(rememberScrollState())
                            .padding(top = 8.dp),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // At most four tags are shown, and the row scrolls sideways if they don't
                        // fit.
                        course.tags.take(4).forEach { tag ->
                            Surface(
                                shape = RoundedCornerShape(999.dp),
                                color = ax.tray,
                                modifier = Modifier
                                    .clip(RoundedCornerShape(999.dp))
                                    .clickable { onTagClick(tag) }
                            ) {
                                // Each chip is clipped before it is made clickable, so its ripple
                                // follows the pill shape; the 999dp corner radius rounds the ends
                                // fully at any chip height.
                                Text(
                                    tag,
                                    style = MaterialTheme.typography.labelSmall,
                                    color = ax.muted,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                    modifier = Modifier.padding(horizontal = 7.dp, vertical = 3.dp)
                                )
                            }
                        }
                    }
                }
            }
            // This column sits outside the clickable row's content, so bookmark and completion
            // taps go to their own callbacks and never open the lesson.
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(2.dp)
            ) {
                // 36dp buttons around 20dp icons give a larger tap area than the glyph.
                IconButton(onClick = onBookmark, modifier = Modifier.size(36.dp)) {
                    // Icon, description and tint switch together on bookmarked; the description
                    // names the action a tap would take (remove when bookmarked, add otherwise),
                    // not the current state.
                    Icon(
                        if (bookmarked) Icons.Outlined.Bookmark else Icons.Outlined.BookmarkBorder,
                        contentDescription = if (bookmarked) labels.courseRemoveBookmark else labels.courseBookmark,
                        tint = if (bookmarked) ax.ok else ax.muted,
                        modifier = Modifier.size(20.dp)
                    )
                }
                IconButton(onClick = onToggleComplete, modifier = Modifier.size(36.dp)) {
                    // Same pattern as the bookmark: a filled check with the ok tint when
                    // completed, and an empty circle whose description offers to mark the course
                    // complete.
                    Icon(
                        if (completed) Icons.Outlined.CheckCircle else Icons.Outlined.RadioButtonUnchecked,
                        contentDescription = if (completed) labels.courseMarkIncomplete else labels.courseMarkComplete,
                        tint = if (completed) ax.ok else ax.muted,
                        modifier = Modifier.size(20.dp)
                    )
                }
            }
        }
        // The divider is outside the clickable row, so it takes no taps, but it is still dimmed
        // with the rest of a non-previewable row.
        HorizontalDivider(color = ax.line)
    }
}
