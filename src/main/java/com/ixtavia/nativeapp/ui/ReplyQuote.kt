/*
 * Shows the quoted text of a direct-message reply as a small preview in the muted surface color.
 * It reads only the reply's quote and applies the theme's small body style.
 */
package com.ixtavia.nativeapp.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.ixtavia.nativeapp.data.DmReply

@Composable
fun ReplyPreview(reply: DmReply, colors: IxtaViaSurfaceColors) {
    // Limits a long quote to two lines ending in an ellipsis, so the preview never grows taller
    // than that.
    Text(
        reply.quote,
        Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
        color = colors.muted,
        style = MaterialTheme.typography.bodySmall,
        maxLines = 2,
        overflow = TextOverflow.Ellipsis
    )
}
