/*
 * Binds one post to the screen's shared API, scope, busy and error states, lock and locale so a
 * single visibility value can be forwarded to changeVisibility.
 */
package com.ixtavia.nativeapp.ui

import androidx.compose.runtime.MutableState

import com.ixtavia.nativeapp.AppState
import com.ixtavia.nativeapp.data.ManagedPublication
import com.ixtavia.nativeapp.data.ManagementApi

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex

internal class ManagementScreenVisibilityChange(
    private val post: ManagedPublication,
    private val api: ManagementApi,
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val state: AppState,
    private val account: String,
    private val posts: MutableState<List<ManagedPublication>>,
    private val requestLock: Mutex,
    private val locale: String
) : Function1<String, Unit> {
    /**
     * The incoming string is the new visibility; it is passed last, after the bound post, which is
     * the argument order changeVisibility takes.
     */
    override fun invoke(it: String) {
        changeVisibility(
            api,
            scope,
            busy,
            error,
            state,
            account,
            posts,
            requestLock,
            locale,
            post,
            it
        )
    }
}
