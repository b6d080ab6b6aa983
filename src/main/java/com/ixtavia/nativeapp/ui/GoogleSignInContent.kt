/*
 * Shows the Google sign-in verification code from googleCode, a waiting hint, and three buttons
 * that act on a pending request held in googleRequest. Confirm hands the request, verifier and
 * error state to pollGoogleLogin on the caller's coroutine scope. Open passes the request to
 * googleOpenAuthBrowser, and cancel passes it to clearGoogleRequest. The state objects belong to
 * the caller and are shared with those helpers. The password helpers cap input at 128 characters
 * and clear the error on each edit.
 */
package com.ixtavia.nativeapp.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ixtavia.nativeapp.AppState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun onPasswordChanged(password: MutableState<String>, error: MutableState<String?>, value: String) {
	// Truncates input to 128 characters, the upper bound in the label, so a 130-character paste
	// keeps its first 128. Setting error to null on each edit hides any earlier message while the
	// user types.
	password.value = value.take(128)
	error.value = null
}

@Composable
private fun PasswordLabel(lang: String) {
	Text(tr(lang, "Password (8–128 chars)", "密码（8–128 位）", "Contraseña (8–128 caracteres)"))
}

private fun onRepeatPasswordChanged(repeat: MutableState<String>, error: MutableState<String?>, value: String) {
	// Uses the same 128-character cap as the password, so a long repeat is cut at the same point
	// and can still match.
	repeat.value = value.take(128)
	error.value = null
}

@Composable
private fun RepeatPasswordLabel(lang: String) {
	Text(tr(lang, "Repeat password", "确认密码", "Repetir contraseña"))
}

private fun onStepTwoClick(step: MutableIntState, error: MutableState<String?>) {
	// The step moves to 2 and the error is cleared, so an earlier message does not appear on the
	// new step.
	step.intValue = 2
	error.value = null
}

@Composable
private fun RowScope.BackButtonLabel(strings: Strings, colors: IxtaViaSurfaceColors) {
	Text(strings.back, color = colors.muted)
}

@Composable
internal fun ColumnScope.GoogleSignInContent(
	strings: Strings,
	colors: IxtaViaSurfaceColors,
	googleCode: MutableState<String>,
	scope: CoroutineScope,
	app: AppState,
	onDone: () -> Unit,
	context: Context,
	locale: String,
	googleRequest: MutableState<String?>,
	googleVerifier: MutableState<String>,
	error: MutableState<String?>,
) {
	Text(strings.googleCode, color = colors.ink, style = MaterialTheme.typography.bodyMedium)
	Spacer(Modifier.height(6.dp))
	// Reads googleCode.value during composition, so the displayed code recomposes whenever the
	// caller updates it.
	Text(googleCode.value, color = colors.gold, style = MaterialTheme.typography.headlineMedium)
	Spacer(Modifier.height(6.dp))
	Text(strings.googleWaiting, color = colors.muted, style = MaterialTheme.typography.bodySmall)
	Spacer(Modifier.height(10.dp))
	Row(
		horizontalArrangement = Arrangement.spacedBy(8.dp),
		verticalAlignment = Alignment.Top,
	) {
		// The lambda reads googleRequest.value only when clicked, so the remembered handler
		// still sees the latest pending request.
		val onConfirm = remember(scope, app, onDone, strings) {
			{
				confirmGoogleCode(
					scope = scope,
					googleRequest = googleRequest,
					app = app,
					googleVerifier = googleVerifier,
					onDone = onDone,
					strings = strings,
					error = error,
				)
			}
		}
		TextButton(onClick = onConfirm) { googleCheckNowContent(strings, colors) }
		// locale is a plain String key, so this handler is rebuilt whenever the language changes.
		val onOpen = remember(context, app, locale) {
			{ googleOpenAuthBrowser(googleRequest, context, app, locale) }
		}
		TextButton(onClick = onOpen) { googleOpenBrowserContent(strings) }
		val onReset = remember { { clearGoogleRequest(googleRequest) } }
		TextButton(onClick = onReset) { cancelContent(strings, colors) }
	}
}

// Does nothing until a pending Google request is available.
private fun confirmGoogleCode(
	scope: CoroutineScope,
	googleRequest: MutableState<String?>,
	app: AppState,
	googleVerifier: MutableState<String>,
	onDone: () -> Unit,
	strings: Strings,
	error: MutableState<String?>,
) {
	// The request is captured before launching, so the submission uses the value present at click
	// time even if the state is reset while it runs.
	val request = googleRequest.value ?: return
	// Launching on the caller's scope keeps the click handler from blocking while the login is
	// polled. The poll gets googleRequest and error, the same states this screen reads.
	scope.launch {
		pollGoogleLogin(
			app,
			request,
			googleVerifier,
			onDone,
			strings,
			error,
			googleRequest,
		)
	}
}
