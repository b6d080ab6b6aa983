/*
 * Builds one tappable catalog card in Compose for opening the chemistry laboratory. Each visible
 * string comes from tr, which gets the locale plus English, Chinese and Spanish versions, and
 * colors come from the shared axThemeColors.
 */
package com.ixtavia.nativeapp.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Framed catalog card that opens the chemistry laboratory: flask tile, badge, title,
// description and an arrow.
@Composable
internal fun ChemistryLabCard(locale: String, onOpen: () -> Unit) {
    // Theme colors are read once and reused for the title, the description and the arrow tint.
    val colors = axThemeColors
    // The whole frame is the click target, so onOpen fires from a tap anywhere on the card; the
    // outer 10dp top and bottom padding spaces it from neighbors.
    AxFrameCard(onClick = onOpen, contentPadding = PaddingValues(16.dp), modifier = Modifier.padding(top = 10.dp, bottom = 10.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(14.dp)) {
            AxTileIcon(AppSymbols.labFlask, size = 42.dp)
            // Weight 1f gives the text column whatever width is left after the 42dp tile, the 16dp
            // arrow and the 14dp gaps, keeping the arrow at the right edge.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    AxPillBadge(tr(locale, "3D BENCH", "三维实验台", "LABORATORIO 3D"), AxPillTone.Gold)
                }
                Text(
                    tr(locale, "General Chemistry Laboratory", "普通化学自由实验室", "Laboratorio de Química General"),
                    color = colors.ink,
                    style = MaterialTheme.typography.titleMedium.copy(fontSize = 17.sp),
                )
                // The description is capped at two lines with an ellipsis, while the title above
                // has no line limit.
                Text(
                    tr(locale, "Interactive burettes, flasks, indicators, burners, and live acid–base titration.", "自由操作滴定管、锥形瓶、指示剂与本生灯，实时计算酸碱反应。", "Buretas, matraces, indicadores, mecheros y valoración ácido-base interactiva."),
                    color = colors.inkSecondary,
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // A null content description marks the arrow as decorative for accessibility services.
            Icon(AppSymbols.arrow, null, tint = colors.gold, modifier = Modifier.size(16.dp))
        }
    }
}
