package com.ixtavia.nativeapp.ui

import androidx.compose.runtime.MutableState
import com.ixtavia.nativeapp.AppState

// Signs the user out and clears the in-app lesson WebView cookie.
suspend fun signOut(state: AppState, confirmLogout: MutableState<Boolean>) {
    runCatching {
        state.signOut()
        // Drop the in-app WebView cookie.
        clearLessonWebCookie()
    }
    // Runs even if sign-out fails, so the confirmation always closes.
    confirmLogout.value = false
}
