package com.ixtavia.nativeapp.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ixtavia.nativeapp.AppState
import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Body of the settings frame card: the language picker rows and the appearance section.
@Composable
private fun ColumnScope.SettingsFrameContent(
    strings: Strings,
    colors: IxtaViaSurfaceColors,
    state: AppState,
    selectedLanguage: String,
    scope: CoroutineScope,
) {
    Text(strings.language, color = colors.ink, style = MaterialTheme.typography.titleMedium)
    Spacer(Modifier.height(10.dp))
    // List order is display order; the first element of each pair is the value passed to
    // setLanguage.
    val languages = listOf(
        "de" to "Deutsch",
        "en" to "English",
        "es" to "Español",
        "fr" to "Français",
        "ja" to "日本語",
        "ko" to "한국어",
        "zh" to "简体中文",
        "zh-hant" to "繁體中文",
    )
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        languages.forEach { (code, label) ->
            val selected = selectedLanguage == code
            Surface(
                modifier = Modifier.fillMaxWidth().clickable { scope.launch { state.setLanguage(code) } },
                shape = RoundedCornerShape(12.dp),
                color = if (selected) colors.goldSoft else colors.tray,
                border = BorderStroke(1.dp, if (selected) colors.gold else colors.line),
            ) {
                Row(
                    modifier = Modifier.padding(horizontal = 14.dp, vertical = 11.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        label,
                        modifier = Modifier.weight(1f),
                        color = colors.ink,
                        style = MaterialTheme.typography.titleSmall,
                    )
                    // "zh" is shown as ZH-HANS so it pairs visibly with "zh-hant" (ZH-HANT).
                    // Locale.ROOT keeps the uppercasing independent of the device locale, which
                    // matters for locales such as Turkish with its dotted and dotless i.
                    Text(
                        if (code == "zh") "ZH-HANS" else code.uppercase(Locale.ROOT),
                        color = if (selected) colors.gold else colors.muted,
                        style = MaterialTheme.typography.labelSmall.copy(
                            fontSize = 11.sp,
                            fontFamily = FontFamily.Monospace,
                        ),
                    )
                    if (selected) {
                        Icon(
                            Icons.Filled.Check,
                            contentDescription = null,
                            modifier = Modifier.size(16.dp),
                            tint = colors.gold,
                        )
                    } else {
                        // An empty slot the same size as the check icon keeps the code tags
                        // aligned in every row, selected or not.
                        Spacer(Modifier.size(16.dp))
                    }
                }
            }
        }
    }

    Spacer(Modifier.height(18.dp))
    HorizontalDivider(color = colors.line)
    Spacer(Modifier.height(16.dp))
    Text(strings.appearance, color = colors.ink, style = MaterialTheme.typography.titleMedium)
    Spacer(Modifier.height(10.dp))
    // The first element of each pair is the value written into state.themeMode by the callback.
    AxSegmentedRow(
        listOf(
            "system" to strings.system,
            "light" to strings.light,
            "dark" to strings.dark,
        ),
        state.themeMode,
        { state.themeMode = it },
    )
}
