/*
 * Renders one direct message of a lazy list as a bubble whose side and colours depend on whether
 * the message is the user's own. The item reads its message from the shared list by index. A tap
 * passes that message and the shared selection state to SelectMessageAction. The bubble's inner
 * content is drawn by DirectMessageBubble.
 */
package com.ixtavia.nativeapp.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import com.ixtavia.nativeapp.data.DmMessage
import com.ixtavia.nativeapp.data.DmSession

class DirectMessageItem(
    private val items: List<DmMessage>,
    private val ax: IxtaViaSurfaceColors,
    private val selected: MutableState<DmMessage?>,
    private val dm: DmSession,
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        // The index must lie within the bounds of items; an out-of-range index throws.
        val message = items[index]
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = if (message.mine) Arrangement.End else Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            Surface(
                modifier =
                    Modifier
                        .widthIn(max = 320.dp)
                        .clip(RoundedCornerShape(16.dp))
                        .clickable(enabled = message.content != null && !message.withdrawn, onClick = SelectMessageAction(message, selected)),
                shape = RoundedCornerShape(16.dp),
                color = if (message.mine) ax.goldSoft else ax.core,
                border = BorderStroke(1.dp, if (message.mine) ax.gold.copy(alpha = 0.35f) else ax.line),
            ) {
                DirectMessageBubble(message, dm, ax)
            }
        }
    }
}
