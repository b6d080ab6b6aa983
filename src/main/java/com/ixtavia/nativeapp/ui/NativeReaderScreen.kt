/*
 * Shows a forum post in a web view under a top bar with back and refresh buttons, and replaces the
 * whole screen with a new-post composer once the web view reports a publish. Two local states,
 * both reset when postId changes, drive this: a flag choosing composer or reader, and a counter
 * whose increments force the web view to be recreated.
 */
package com.ixtavia.nativeapp.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.ixtavia.nativeapp.AppState

@Composable
fun NativeReaderScreen(
    state: AppState,
    postId: String,
    onBack: () -> Unit,
    onSignIn: () -> Unit,
    onOpenLesson: (String) -> Unit = {},
    onOpenProfile: (String) -> Unit = {},
    onOpenPost: (String) -> Unit = {}
) {
    val strings = stringsFor(state.locale)
    // Keying remember on postId resets both values when another post is opened.
    var showNewPost by remember(postId) { mutableStateOf(false) }
    var reloadCount by remember(postId) { mutableIntStateOf(0) }

    if (showNewPost) {
        // Both closing callbacks hide the composer and bump the counter, so the reader comes back
        // freshly loaded.
        NewPostScreen(state, { showNewPost = false; reloadCount++ }, { showNewPost = false; reloadCount++ }, onSignIn, postId)
        // Returning early skips the reader layout while the composer is shown.
        return
    }

    Column(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        AxTopBar(strings.forum, onBack = onBack, backLabel = strings.back) {
            // Going from 0 to 1 changes the key below, so the old web view is dropped and rebuilt.
            IconButton(onClick = { reloadCount++ }) {
                Icon(Icons.Filled.Refresh, contentDescription = strings.refresh, tint = axThemeColors.muted)
            }
        }
        // Rebuild the web view whenever the post, the reload counter, the user or the locale changes
        key(postId, reloadCount, state.user?.id, state.locale) {
            NativeWriterWebView(
                state,
                null,
                onCancel = onBack,
                onPublished = { showNewPost = true },
                onSignIn = onSignIn,
                readPostId = postId,
                onOpenLesson = onOpenLesson,
                onOpenProfile = onOpenProfile,
                onOpenPost = onOpenPost
            )
        }
    }
}
