/*
 * Builds small Compose pieces for a Google sign-in prompt and a gender picker. The Google helpers
 * share a nullable string state: googleOpenAuthBrowser uses its value to open the auth browser,
 * and clearGoogleRequest empties it. GenderSelectorRow shows a labelled row whose button opens a
 * dropdown of localised options and reports the chosen internal value through onSelect.
 */
package com.ixtavia.nativeapp.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ixtavia.nativeapp.AppState

@Composable
internal fun RowScope.googleCheckNowContent(
    strings: Strings,
    colors: IxtaViaSurfaceColors
) {
    Text(strings.googleCheckNow, color = colors.gold)
}

/**
 * Does nothing while the state is null; otherwise passes the held string, the API base URL and the
 * locale to openAuthBrowser.
 */
internal fun googleOpenAuthBrowser(state: MutableState<String?>, context: Context, appState: AppState, locale: String) {
    state.value?.let { openAuthBrowser(context, appState.api.baseUrl, it, locale) }
}

@Composable
internal fun RowScope.googleOpenBrowserContent(strings: Strings) {
    Text(strings.googleOpenBrowser)
}

/**
 * Once the state is null, googleOpenAuthBrowser does nothing until a new value is set.
 */
internal fun clearGoogleRequest(state: MutableState<String?>) {
    state.value = null
}

@Composable
internal fun RowScope.cancelContent(
    strings: Strings,
    colors: IxtaViaSurfaceColors
) {
    Text(strings.cancel, color = colors.muted)
}

@Composable
internal fun GenderSelectorRow(
    locale: String,
    value: String,
    onSelect: (String) -> Unit
) {
    // Remembered so the menu's open or closed state survives recomposition; it starts closed.
    var menuExpanded by remember { mutableStateOf(false) }
    // Options: (internal value, localised display label)
    val options = listOf(
        "" to tr(locale, "Not specified", "未填写", "Sin especificar"),
        "male" to tr(locale, "Male", "男", "Hombre"),
        "female" to tr(locale, "Female", "女", "Mujer"),
        "other" to tr(locale, "Other", "其他", "Otro"),
        "secret" to tr(locale, "Private", "不公开", "Privado")
    )
    Row(
        modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            tr(locale, "Gender (optional)", "性别（选填）", "Género (opcional)"),
            color = axThemeColors.ink,
            style = MaterialTheme.typography.titleSmall
        )
        Box {
            TextButton(onClick = { menuExpanded = true }) {
                // An empty value matches the first option, and any unknown value such as "unknown"
                // falls back to the same "Not specified" label without calling onSelect.
                val currentLabel = options.firstOrNull { it.first == value }?.second
                    ?: tr(locale, "Not specified", "未填写", "Sin especificar")
                Text(currentLabel)
            }
            // Tapping outside the menu only closes it and leaves the selection unchanged.
            DropdownMenu(
                expanded = menuExpanded,
                onDismissRequest = { menuExpanded = false }
            ) {
                // The row keeps no selection of its own, so the button label changes only after
                // the caller passes the new value back in.
                options.forEach { (optValue, optLabel) ->
                    DropdownMenuItem(
                        text = { Text(optLabel) },
                        onClick = {
                            onSelect(optValue)
                            menuExpanded = false
                        }
                    )
                }
            }
        }
    }
}
