/*
 * Gates the post editor behind sign-in: with no user in the app state it shows a top bar and a
 * card asking the reader to sign in, otherwise it opens the native writer web view with its
 * arguments.
 */
package com.ixtavia.nativeapp.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.ixtavia.nativeapp.AppState

@Composable
fun NewPostScreen(
    state: AppState,
    onBack: () -> Unit,
    onPublished: (String) -> Unit,
    onSignIn: () -> Unit,
    editPostId: String? = null,
    language: String? = null,
    kind: String = "post"
) {
    // Labels are looked up for state.locale, so the prompt follows the current language.
    val t = stringsFor(state.locale)

    if (state.user == null) {
        Column(Modifier.fillMaxSize()) {
            AxTopBar(title = t.newPost, backLabel = t.back, onBack = onBack)
            AxFrameCard(modifier = Modifier.padding(20.dp)) {
                Text(
                    t.signInToWrite,
                    style = MaterialTheme.typography.bodyMedium,
                    color = axThemeColors.inkSecondary
                )
                Spacer(Modifier.height(14.dp))
                AxPrimaryButton(t.signIn, onSignIn)
            }
        }
        // Returning here keeps the writer from composing while signed out; it appears only once a
        // later composition sees a non-null user.
        return
    }

    // Back is passed on as onCancel; editPostId, language and kind pass through as given.
    NativeWriterWebView(
        state = state,
        editPostId = editPostId,
        onCancel = onBack,
        onPublished = onPublished,
        language = language,
        kind = kind
    )
}
