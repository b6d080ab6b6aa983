/*
 * Draws a tappable header whose label, arrow and accessibility state follow the caller's open
 * flag, then a divider, then one row for each tracked section while open is true. The function
 * keeps no state of its own: tapping the header only calls onToggle, so the caller must flip open
 * and recompose before anything changes. Each track row sends its section id to onTrack and shows
 * a number, the track title, an optional summary and a badge with the section's course count. All
 * label strings pass through tr with the given locale.
 */
package com.ixtavia.nativeapp.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.ixtavia.nativeapp.data.CourseSection

// Collapsible header for the learning tracks; when open, lists every section that has a track.
@Composable
internal fun LearningTrackOverview(
    sections: List<CourseSection>,
    open: Boolean,
    locale: String,
    onToggle: () -> Unit,
    onTrack: (String) -> Unit,
) {
    val colors = axThemeColors
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(10.dp))
                .clickable(
                    role = Role.Button,
                    onClick = onToggle,
                )
                .semantics {
                    // Screen readers hear the open or closed state from this description, because
                    // the arrow icon below has a null content description.
                    stateDescription = if (open) {
                        tr(locale, "Expanded", "已展开", "Expandido")
                    } else {
                        tr(locale, "Collapsed", "已收起", "Contraído")
                    }
                }
                .padding(vertical = 10.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                tr(locale, "Learning Tracks", "学习路径", "Rutas de aprendizaje"),
                color = colors.muted,
                style = MaterialTheme.typography.labelLarge,
            )
            Spacer(Modifier.width(4.dp))
            // The arrow is decorative: it points up while open and down while closed, and the
            // semantics above carry the same state for accessibility.
            Icon(
                imageVector = if (open) {
                    Icons.Filled.KeyboardArrowUp
                } else {
                    Icons.Filled.KeyboardArrowDown
                },
                contentDescription = null,
                modifier = Modifier.size(17.dp),
                tint = colors.muted,
            )
        }
        // This divider is drawn in both states, so a closed overview still ends with a line under
        // the header.
        HorizontalDivider(color = colors.line)
        if (open) {
            // The index counts every section, including those without a track, so the numbers can
            // skip. For example, if the second of three sections has no track, the rows show 01
            // and 03.
            sections.forEachIndexed { index, section ->
                val track = section.track
                if (track != null) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable(
                                role = Role.Button,
                                onClick = { onTrack(section.id) },
                            )
                            .padding(vertical = 12.dp, horizontal = 4.dp),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        Text(
                            text = (index + 1).toString().padStart(2, '0'),
                            modifier = Modifier.padding(top = 3.dp),
                            color = colors.gold,
                            style = MaterialTheme.typography.labelSmall.copy(fontFamily = FontFamily.Monospace),
                        )
                        // weight(1f) gives the title column all the leftover width, so the number
                        // and the badge keep their natural sizes.
                        Column(modifier = Modifier.weight(1f)) {
                            Text(
                                track.title,
                                color = colors.ink,
                                style = MaterialTheme.typography.titleSmall,
                            )
                            // An empty or whitespace-only summary skips this Text entirely, so no
                            // extra 2dp gap appears under the title.
                            if (track.summary.isNotBlank()) {
                                Text(
                                    text = track.summary,
                                    modifier = Modifier.padding(top = 2.dp),
                                    color = colors.muted,
                                    style = MaterialTheme.typography.bodySmall,
                                    maxLines = 2,
                                    overflow = TextOverflow.Ellipsis,
                                )
                            }
                        }
                        // The badge shows how many courses the section holds, and an empty section
                        // shows "0".
                        AxPillBadge(
                            text = section.courses.size.toString(),
                            tone = AxPillTone.Neutral,
                        )
                    }
                    // Every shown row gets its own divider, including the last. Sections without a
                    // track produce neither a row nor a divider.
                    HorizontalDivider(color = colors.line)
                }
            }
        }
    }
}
