package com.ixtavia.nativeapp.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import java.util.Locale

// A labelled multiplier slider (0.25x to 3x) with its current value shown beside the label.
@Composable
private fun PreferenceSlider(label: String, value: Float, onChange: (Float) -> Unit) {
    val themeColors = axThemeColors
    Column(
        Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                label,
                Modifier.weight(1f),
                color = themeColors.ink,
                style = MaterialTheme.typography.titleSmall,
            )
            // Locale.ROOT keeps the decimal point a '.' on every device locale, so 1.5 always
            // shows as "1.50×".
            Text(
                String.format(Locale.ROOT, "%.2f×", value),
                color = themeColors.gold,
                style = MaterialTheme.typography.labelMedium,
            )
        }
        // The slider keeps no state of its own, so the thumb moves only if the caller stores what
        // onChange gives and passes it back as value.
        Slider(
            value = value,
            onValueChange = onChange,
            valueRange = 0.25f..3f,
            modifier = Modifier.semantics {
                // The label Text above is not tied to the slider, so the label is repeated here
                // for screen readers.
                contentDescription = label
            },
            colors = SliderDefaults.colors(
                thumbColor = themeColors.gold,
                activeTrackColor = themeColors.gold,
                inactiveTrackColor = themeColors.tray,
            ),
        )
    }
}
