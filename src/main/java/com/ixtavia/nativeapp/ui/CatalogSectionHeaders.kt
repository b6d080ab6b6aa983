/*
 * Renders two kinds of header rows for a catalog list in Compose. The first shows how many
 * earlier-grade courses are folded and has a button that flips an expanded flag. That flag is a
 * MutableState passed in by the caller, so the caller keeps owning it and sees every toggle. The
 * second is a numbered heading for one course track.
 */
package com.ixtavia.nativeapp.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ixtavia.nativeapp.data.Course
import com.ixtavia.nativeapp.data.CourseTrack
import java.util.Locale

// Header row for the folded earlier-grade lessons, with a button that toggles whether they are shown.
@Composable
internal fun EarlierLessonsHeader(
    lang: String,
    earlierCourses: List<Course>,
    colors: IxtaViaSurfaceColors,
    expandedState: MutableState<Boolean>,
) {
    // Delegating to the passed state writes straight back into the caller's MutableState, so a
    // toggle recomposes every reader of that state, not just this row.
    var expanded by expandedState
    Row(
        modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1f gives the text column all the width the button leaves free, so long labels
        // wrap instead of pushing the button off the row.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = tr(
                    lang,
                    "${earlierCourses.size} earlier-grade lessons folded",
                    "已收起 ${earlierCourses.size} 个较早阶段的课程",
                    "${earlierCourses.size} lecciones previas plegadas",
                ),
                style = MaterialTheme.typography.titleSmall,
                color = colors.ink,
            )
            Text(
                text = tr(
                    lang,
                    "Reference ages never restrict what you can explore.",
                    "课程参考年龄不限制随时展开学习。",
                    "Las edades orientativas nunca limitan lo que puedes explorar.",
                ),
                style = MaterialTheme.typography.bodySmall,
                color = colors.muted,
            )
        }
        // Flips the shared flag, and the label below reads it, so after a tap the button names the
        // opposite action.
        TextButton(onClick = { expanded = !expanded }) {
            Text(
                text = if (expanded) {
                    tr(lang, "Collapse", "收起", "Ocultar")
                } else {
                    tr(lang, "Expand", "展开", "Mostrar")
                },
                color = colors.gold,
            )
        }
    }
}

// Lazy-list key for an earlier-grade course.
internal fun earlierCourseKey(course: Course): String = "earlier-${course.id}"

/**
 * Section heading for one course track, where index is zero-based but shown one-based.
 */
@Composable
internal fun LazyItemScope.CourseTrackItem(
    index: Int,
    track: CourseTrack,
    colors: IxtaViaSurfaceColors,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 0.dp, top = 26.dp, end = 0.dp, bottom = 12.dp),
    ) {
        // Pads the position to two digits and uppercases the level label with Locale.ROOT, so
        // casing never depends on the device locale; index 0 with label "beginner" gives "01  ·
        // BEGINNER". Index 99 gives "100" with no padding.
        Text(
            text = "${(index + 1).toString().padStart(2, '0')}  ·  ${track.levelLabel.uppercase(Locale.ROOT)}",
            style = MaterialTheme.typography.labelSmall,
            color = colors.gold,
        )
        Spacer(modifier = Modifier.height(6.dp))
        Text(text = track.title, style = MaterialTheme.typography.headlineSmall, color = colors.ink)
        // A blank or whitespace-only summary skips both the text and its spacer, so the heading
        // ends without an empty gap.
        if (track.summary.isNotBlank()) {
            Spacer(modifier = Modifier.height(4.dp))
            Text(text = track.summary, style = MaterialTheme.typography.bodySmall, color = colors.muted)
        }
    }
}
