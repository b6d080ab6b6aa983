package com.ixtavia.nativeapp.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ixtavia.nativeapp.AppState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// SIGN-OUT BUTTON: destructive (danger color). Launches the sign-out work in the
// given scope.
@Composable
private fun SignOutButton(
    scope: kotlinx.coroutines.CoroutineScope,
    state: AppState,
    showSignOutConfirm: MutableState<Boolean>,
    strings: Strings,
    axColors: IxtaViaSurfaceColors,
) {
    // The flag is reset only after signOut returns, so it stays true while sign-out runs; if
    // signOut throws, the reset line is skipped and the flag stays true.
    TextButton(
        onClick = { scope.launch { state.signOut(); showSignOutConfirm.value = false } },
    ) { Text(strings.signOut, color = axColors.danger) }
}

// CANCEL button: clears the flag without signing out.
@Composable
private fun CancelButton(showSignOutConfirm: MutableState<Boolean>, strings: Strings) {
    TextButton(onClick = { showSignOutConfirm.value = false }) { Text(strings.cancel) }
}

// ---------------------------------------------------------------------------
// QuotaMeterRow — label and value on one row, with a progress bar underneath
// when a progress value is given.
@Composable
private fun QuotaMeterRow(
    label: String,
    valueText: String,
    progress: Float?,
) {
    val ax = axThemeColors
    // The 6.dp gap is placed only between children, so a row without a progress bar has no
    // trailing space.
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            Text(label, style = MaterialTheme.typography.titleSmall, color = ax.ink)
            Text(valueText, style = MaterialTheme.typography.labelMedium, color = ax.gold)
        }
        // A null progress draws no bar at all, while 0f still draws an empty track.
        if (progress != null) {
            LinearProgressIndicator(
                progress = { progress },
                modifier = Modifier.fillMaxWidth().height(6.dp),
                color = ax.gold,
                trackColor = ax.tray,
            )
        }
    }
}
