/*
 * Renders one direct message as a padded column: an optional quoted reply on a tray-colored
 * surface, the selectable body, then a muted line of status markers. Every user-visible string
 * goes through session.t with English, Chinese and Spanish variants.
 */
package com.ixtavia.nativeapp.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ixtavia.nativeapp.data.DmMessage
import com.ixtavia.nativeapp.data.DmSession
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@Composable
internal fun DirectMessageBubble(message: DmMessage, session: DmSession, colors: IxtaViaSurfaceColors) {
    Column(modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        message.content?.reply?.let { reply ->
            Surface(
                shape = RoundedCornerShape(8.dp),
                color = colors.tray,
                content = { ReplyPreview(reply, colors) },
            )
        }
        // A withdrawn message always shows the withdrawn notice. Otherwise, a null content or a
        // null text falls back to the earlier-key notice.
        SelectableBody(
            if (message.withdrawn) session.t("Message withdrawn", "消息已撤回", "Mensaje retirado") else message.content?.text ?: session.t("Encrypted with an earlier key.", "使用旧密钥加密，当前密钥无法读取。", "Cifrado con una clave anterior."),
            style = MaterialTheme.typography.bodyMedium,
        )
        // listOfNotNull drops absent markers, so the dot separator only joins the ones present;
        // for example, an unedited own message that has been read gives the time followed by Read.
        // createdAt is passed to Date as milliseconds.
        val markers = listOfNotNull(
            SimpleDateFormat("MM-dd HH:mm", Locale.ROOT).format(Date(message.raw.getLong("createdAt"))),
            if (message.edited && !message.withdrawn) session.t("Edited", "已编辑", "Editado") else null,
            if (message.mine && !message.withdrawn) if (message.read) session.t("Read", "已读", "Leído") else session.t("Sent", "已发送", "Enviado") else null,
        ).joinToString(" · ")
        Text(markers, color = colors.muted, style = MaterialTheme.typography.bodySmall)
    }
}
