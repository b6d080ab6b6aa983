/*
 * Adds one row per FollowPerson to a lazy list, showing an avatar, the name and an optional
 * handle, with a divider under each row. A row reacts to taps only when the handle is non-blank. A
 * tap first clears the shared sheet state passed in, then hands the person to the profile
 * callback.
 */
package com.ixtavia.nativeapp.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.ixtavia.nativeapp.data.FollowPerson

/**
 * K is never inspected; the function only sets the state's value to null, so any sheet-kind
 * type fits.
 */
internal fun <K> LazyListScope.followPersonItems(
    items: List<FollowPerson>,
    onOpenAnotherProfile: (FollowPerson) -> Unit,
    ax: IxtaViaSurfaceColors,
    sheetKindState: MutableState<K?>
) {
    items(items) { person ->
        // Only people with a handle can be opened as a profile
        val profileClickable = !person.handle.isNullOrBlank()
        // Keyed on the person and the callback, so the click lambda is rebuilt only when either of
        // them changes.
        val onClick = remember(person, onOpenAnotherProfile) {
            {
                // Clearing the sheet state before calling the callback means the sheet is
                // dismissed before the other profile opens.
                sheetKindState.value = null
                onOpenAnotherProfile(person)
            }
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(10.dp))
                .clickable(
                    enabled = profileClickable,
                    onClick = onClick
                )
                .padding(horizontal = 4.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            InitialAvatar(person.name, size = 36)
            // Weight 1f gives this column the leftover width, so a long name is cut off with an
            // ellipsis instead of pushing the arrow off the row.
            Column(modifier = Modifier.weight(1f)) {
                Text(person.name, color = ax.ink, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.titleSmall)
                // The handle line appears whenever the handle is non-null, even on rows that
                // cannot be tapped.
                person.handle?.let {
                    Text("@$it", color = ax.muted, style = MaterialTheme.typography.bodySmall)
                }
            }
            // The arrow shows only on rows whose tap handler is enabled.
            if (profileClickable) {
                Icon(AppSymbols.arrow, contentDescription = null, tint = ax.muted, modifier = Modifier.size(14.dp))
            }
        }
        HorizontalDivider(color = ax.line)
    }
}
