/*
 * Renders the login card's fields and button inside a caller's Column, reading and writing state
 * holders the caller owns, so the values outlive each recomposition of this function. Every field
 * edit clears errorState, so a shown error stays only until the user next types. The code section
 * and its stricter checks apply only while codeSentState is true. A valid click launches
 * submitSignIn on the caller's scope and hands it the state holders, the code and onComplete.
 */
package com.ixtavia.nativeapp.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.ixtavia.nativeapp.AppState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Content of the login card: email, password and (once a code was sent) verification-code fields,
// an error line and the sign-in button.
@Composable
internal fun ColumnScope.LoginFormColumn(
    strings: Strings,
    colors: IxtaViaSurfaceColors,
    emailState: MutableState<String>,
    language: String,
    scope: CoroutineScope,
    appState: AppState,
    onComplete: () -> Unit,
    errorState: MutableState<String?>,
    passwordState: MutableState<String>,
    codeSentState: MutableState<Boolean>,
    codeState: MutableState<String>,
    loadingState: MutableState<Boolean>,
) {
    Text(
        text = strings.signInHint,
        color = colors.muted,
        style = MaterialTheme.typography.bodyMedium
    )
    Spacer(Modifier.height(16.dp))
    // Email and password edits both reset the error, so a stale message from a failed attempt
    // disappears as soon as either value changes.
    OutlinedTextField(
        value = emailState.value,
        onValueChange = {
            emailState.value = it
            errorState.value = null
        },
        modifier = Modifier.fillMaxWidth(),
        label = { Text(strings.email) },
        keyboardOptions = KeyboardOptions(
            keyboardType = KeyboardType.Email,
            imeAction = ImeAction.Next
        ),
        singleLine = true,
        shape = RoundedCornerShape(12.dp)
    )
    Spacer(Modifier.height(12.dp))
    OutlinedTextField(
        value = passwordState.value,
        onValueChange = {
            passwordState.value = it
            errorState.value = null
        },
        modifier = Modifier.fillMaxWidth(),
        label = { Text(strings.password) },
        visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(
            keyboardType = KeyboardType.Password,
            imeAction = ImeAction.Done
        ),
        singleLine = true,
        shape = RoundedCornerShape(12.dp)
    )
    // The code field is composed only while codeSentState is true; hiding it leaves codeState's
    // text as it was.
    if (codeSentState.value) {
        Spacer(Modifier.height(14.dp))
        Text(
            text = strings.codeSent,
            color = colors.inkSecondary,
            style = MaterialTheme.typography.bodySmall
        )
        Spacer(Modifier.height(8.dp))
        OutlinedTextField(
            value = codeState.value,
            onValueChange = { input ->
                // Only digits are kept, at most six of them.
                codeState.value = input.filter { Character.isDigit(it) }.take(6)
                errorState.value = null
            },
            modifier = Modifier.fillMaxWidth(),
            label = {
                Text(
                    tr(
                        language,
                        "6-digit email code",
                        "6 \u4f4d\u90ae\u7bb1\u9a8c\u8bc1\u7801",
                        "C\u00f3digo de 6 d\u00edgitos"
                    )
                )
            },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            singleLine = true,
            shape = RoundedCornerShape(12.dp)
        )
    }
    // A null error adds neither the text nor its spacer, so the layout only grows when there is a
    // message to show.
    errorState.value?.let { error ->
        Spacer(Modifier.height(10.dp))
        Text(
            text = error,
            color = colors.danger,
            style = MaterialTheme.typography.bodySmall
        )
    }
    Spacer(Modifier.height(18.dp))
    // Loading wins over the code-sent label, so during a request the button shows strings.loading
    // even in the verification step.
    val buttonLabel = if (loadingState.value) {
        strings.loading
    } else if (codeSentState.value) {
        tr(language, "Verify & sign in", "\u9a8c\u8bc1\u5e76\u767b\u5f55", "Verificar y entrar")
    } else {
        strings.signIn
    }
    // Only blankness is checked here: with codeSent true and code "12" the button is enabled, and
    // the exact length is checked in the click handler; with code "" it stays disabled.
    val canSubmit = !loadingState.value &&
        emailState.value.isNotBlank() &&
        passwordState.value.isNotBlank() &&
        (!codeSentState.value || codeState.value.isNotBlank())
    AxPrimaryButton(
        buttonLabel,
        onSubmit@{
            // The button is already disabled while loading through canSubmit; this repeats the
            // check at click time.
            if (loadingState.value) return@onSubmit
            // Before a code has been sent, code is null, which is what submitSignIn receives for
            // the first step.
            val code = if (codeSentState.value) codeState.value.trim() else null
            // The input filter caps the code at six digits, so this catches only short codes, for
            // example "1234" gives length 4 and shows the message without launching a request.
            if (codeSentState.value && (code == null || code.length != 6)) {
                errorState.value = tr(
                    language,
                    "Enter the 6-digit verification code sent to your email.",
                    "\u8bf7\u8f93\u5165\u53d1\u9001\u5230\u90ae\u7bb1\u7684 6 \u4f4d\u6570\u5b57\u9a8c\u8bc1\u7801\u3002",
                    "Introduce el c\u00f3digo de verificaci\u00f3n de 6 d\u00edgitos."
                )
                return@onSubmit
            }
            // A NeedsCode answer shows the code field instead of completing the sign-in.
            scope.launch {
                // The launch returns at once; everything after the click, including any change to
                // loading or error state, happens inside submitSignIn.
                submitSignIn(loadingState, errorState, appState, code, emailState, passwordState, onComplete, language, strings, codeSentState)
            }
        },
        Modifier.fillMaxWidth(),
        canSubmit
    )
}
