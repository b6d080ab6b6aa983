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
	// Input is cut to 128 characters to match the upper bound in the label, so a longer paste is
	// silently truncated rather than rejected.
	password.value = value.take(128)
	// Clearing the error on each edit stops a stale message from showing against text the user has
	// already changed.
	error.value = null
}

@Composable
private fun PasswordLabel(lang: String) {
	Text(tr(lang, "Password (8–128 chars)", "密码（8–128 位）", "Contraseña (8–128 caracteres)"))
}

private fun onRepeatPasswordChanged(repeat: MutableState<String>, error: MutableState<String?>, value: String) {
	// Uses the same 128-character cap as the password field so the two values can be compared on
	// equal terms.
	repeat.value = value.take(128)
	error.value = null
}

@Composable
private fun RepeatPasswordLabel(lang: String) {
	Text(tr(lang, "Repeat password", "确认密码", "Repetir contraseña"))
}

// Runs the multi-step login submission in the background.
private fun runLoginSubmit(
	scope: CoroutineScope,
	step: Int?,
	busy: MutableState<Boolean>,
	email: MutableState<String?>,
	password: MutableState<String?>,
	repeatPassword: MutableState<String?>,
	confirmPassword: MutableState<String?>,
	googleHeadlineCode: MutableState<String>,
	googleState: MutableState<String?>,
	googlePendingCode: MutableState<String?>,
	error: MutableState<String?>,
	notice: MutableState<String?>,
	mode: MutableState<String?>,
	app: AppState,
	onBack: () -> Unit,
	strings: Strings,
) {
	scope.launch {
		submitLoginSteps(
			step = step,
			busy = busy,
			email = email,
			password = password,
			repeatPassword = repeatPassword,
			confirmPassword = confirmPassword,
			googleHeadlineCode = googleHeadlineCode,
			googleState = googleState,
			googlePendingCode = googlePendingCode,
			error = error,
			notice = notice,
			mode = mode,
			app = app,
			onBack = onBack,
			strings = strings,
		)
	}
}

private fun onStepTwoClick(step: MutableIntState, error: MutableState<String?>) {
	// Clears the previous step's error so it does not carry over into step 2.
	step.intValue = 2
	error.value = null
}

@Composable
private fun RowScope.BackButtonLabel(strings: Strings, colors: IxtaViaSurfaceColors) {
	Text(strings.back, color = colors.muted)
}

// Ignores the click while a request is already running.
private fun onSubmitClick(
	scope: CoroutineScope,
	busy: MutableState<Boolean>,
	error: MutableState<String?>,
	app: AppState,
	context: Context,
	email: String,
	password: MutableState<String?>,
	repeatPassword: MutableState<String?>,
	confirmPassword: MutableState<String?>,
	strings: Strings,
) {
	if (busy.value) return
	scope.launch {
		// email is passed as a String snapshot, so edits made after the click do not reach the
		// running request.
		runLoginRequest(
			busy = busy,
			error = error,
			app = app,
			context = context,
			email = email,
			password = password,
			repeatPassword = repeatPassword,
			confirmPassword = confirmPassword,
			strings = strings,
		)
	}
}

@Composable
private fun ColumnScope.GoogleSignInContent(
	strings: Strings,
	colors: IxtaViaSurfaceColors,
	googleHeadlineCode: MutableState<String>,
	scope: CoroutineScope,
	app: AppState,
	onBack: () -> Unit,
	context: Context,
	email: String,
	googlePendingCode: MutableState<String?>,
	accountEmail: MutableState<String?>,
	error: MutableState<String?>,
) {
	Text(strings.googleCode, color = colors.ink, style = MaterialTheme.typography.bodyMedium)
	Spacer(Modifier.height(6.dp))
	Text(googleHeadlineCode.value, color = colors.gold, style = MaterialTheme.typography.headlineMedium)
	Spacer(Modifier.height(6.dp))
	Text(strings.googleWaiting, color = colors.muted, style = MaterialTheme.typography.bodySmall)
	Spacer(Modifier.height(10.dp))
	Row(
		horizontalArrangement = Arrangement.spacedBy(8.dp),
		verticalAlignment = Alignment.Top,
	) {
		// The lambda reads googlePendingCode.value only when clicked, so the remembered handler
		// still sees the latest pending code.
		val onConfirm = remember(scope, app, onBack, strings) {
			{
				confirmGoogleCode(
					scope = scope,
					googlePendingCode = googlePendingCode,
					app = app,
					email = accountEmail,
					onBack = onBack,
					strings = strings,
					error = error,
				)
			}
		}
		TextButton(onClick = onConfirm) { ConfirmButtonLabel(strings, colors) }
		// email is a plain String key, so this handler is rebuilt whenever the typed address
		// changes; without it the button would open sign-in with an outdated address.
		val onOpen = remember(context, app, email) {
			{ openGoogleSignIn(googlePendingCode, context, app, email) }
		}
		TextButton(onClick = onOpen) { OpenGoogleButtonLabel(strings) }
		val onReset = remember { { resetGoogleState(googlePendingCode) } }
		TextButton(onClick = onReset) { CancelButtonLabel(strings, colors) }
	}
}

// Does nothing until a pending Google code is available.
private fun confirmGoogleCode(
	scope: CoroutineScope,
	googlePendingCode: MutableState<String?>,
	app: AppState,
	email: MutableState<String?>,
	onBack: () -> Unit,
	strings: Strings,
	error: MutableState<String?>,
) {
	// The code is captured before launching, so the submission uses the value present at click
	// time even if the state is reset while it runs.
	val code = googlePendingCode.value ?: return
	scope.launch {
		submitGoogleCode(
			app,
			code,
			email,
			onBack,
			strings,
			error,
			googlePendingCode,
		)
	}
}
