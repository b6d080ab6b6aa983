/*
 * Renders one row of a lazy list of managed publications by taking the post at the given index and
 * passing it to ManagedPublicationCard, together with click handlers built from shared Compose
 * state. Each handler is remembered per row and keyed on the objects it captures, so recomposition
 * reuses it until the post or one of those holders changes.
 */
package com.ixtavia.nativeapp.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.ixtavia.nativeapp.AppState
import com.ixtavia.nativeapp.data.ManagedPublication
import com.ixtavia.nativeapp.data.ManagementApi

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex

/**
 * All per-row data comes from items via the index, so one instance can serve every row.
 */
internal class ManagedPublicationItem(
    private val items: List<ManagedPublication>,
    private val busy: MutableState<Boolean>,
    private val reader: MutableState<String>,
    private val editor: MutableState<ManagementEdit?>,
    private val api: ManagementApi,
    private val deleting: MutableState<ManagedPublication?>,
    private val locale: String,
    private val scope: CoroutineScope,
    private val posts: MutableState<List<ManagedPublication>>,
    private val canAddLanguages: MutableState<Boolean>,
    private val state: AppState,
    private val account: String,
    private val error: MutableState<String?>,
    private val requestLock: Mutex,
) {

    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // index must lie in 0 until items.size; items is fixed when the instance is built, so
        // changes to posts.value reach this row only through a new instance.
        val post = items[index]
        // Reading busy.value and canAddLanguages.value here subscribes this composable, so the
        // card recomposes when either state changes.
        ManagedPublicationCard(
            post = post,
            locale = locale,
            busy = busy.value,
            canAddLanguages = canAddLanguages.value,
            onRead = remember(busy, reader, post) { ManagementScreenReadClick(post, busy, reader) },
            onEdit = remember(busy, editor, post) { ManagementScreenEditClick(post, busy, editor) },
            onLanguage = remember(busy, editor, post) { ManagementScreenLanguageChoice(post, busy, editor) },
            onVisibility = remember(api, busy, error, scope, requestLock, state, account, locale, posts, post) {
                // The state holders are captured rather than their values, so the handler sees the
                // current list and busy flag when it runs.
                ManagementScreenVisibilityChange(post, api, scope, busy, error, state, account, posts, requestLock, locale)
            },
            onDelete = remember(deleting, post) { ManagementScreenDeleteClick(post, deleting) },
        )
    }
}
