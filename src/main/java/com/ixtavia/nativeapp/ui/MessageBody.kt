/*
 * Lays out one message inside a column: its selectable body in bodyMedium style, a gap, then
 * MetaText with createdAt formatted as relative time for state.locale.
 */
package com.ixtavia.nativeapp.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ixtavia.nativeapp.AppState
import com.ixtavia.nativeapp.data.SystemMessage

@Composable
internal fun ColumnScope.MessageBody(
    message: SystemMessage,
    state: AppState,
) {
    SelectableBody(
        body = message.body,
        style = MaterialTheme.typography.bodyMedium,
    )
    // A fixed 6 dp gap keeps the body apart from the time line.
    Spacer(Modifier.height(6.dp))
    MetaText(
        text = formatRelativeTime(
            message.createdAt,
            state.locale,
        )
    )
}
