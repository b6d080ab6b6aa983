/*
 * Shows one post by passing the state, post id and all callbacks unchanged to the native reader
 * screen; the lesson, profile and post callbacks default to doing nothing.
 */
package com.ixtavia.nativeapp.ui

import androidx.compose.runtime.Composable

import com.ixtavia.nativeapp.AppState

@Composable
fun PostScreen(
    state: AppState,
    postId: String,
    onBack: () -> Unit,
    onSignIn: () -> Unit,
    onOpenLesson: (String) -> Unit = {},
    onOpenProfile: (String) -> Unit = {},
    onOpenPost: (String) -> Unit = {}
) {
    NativeReaderScreen(
        state = state,
        postId = postId,
        onBack = onBack,
        onSignIn = onSignIn,
        onOpenLesson = onOpenLesson,
        onOpenProfile = onOpenProfile,
        onOpenPost = onOpenPost
    )
}
