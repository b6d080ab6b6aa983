/*
 * Builds the account and security screen for the signed-in user: a profile card, a tab row for
 * password, email, email verification and appeal, a delete section opened by its own button, and a
 * confirmation dialog. The profile lives in AppState's shared accountProfileState, is reloaded
 * whenever the user id changes, and is handed to the profile card and the verification row. Each
 * request is started by passing the screen's state holders by reference, together with an
 * endpoint, a JSON body and a success message, to accountSecurityScreenRequest or the delete
 * helpers. Typed input is keyed on both user and tab, so it is cleared on every tab change, while
 * busy, messages and the dialog flag are keyed on the user only.
 */
package com.ixtavia.nativeapp.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.ixtavia.nativeapp.AppState
import com.ixtavia.nativeapp.data.AccountProfile
import org.json.JSONObject

/**
 * onBack closes the screen and is also handed to every request helper; onOpenVerification defaults
 * to doing nothing.
 */
@Composable
fun AccountSecurityScreen(
    state: AppState,
    onBack: () -> Unit,
    onOpenVerification: () -> Unit = {},
) {
    // Null when nobody is signed in; it keys most remembered state, so a different account gets a
    // fresh tab, empty inputs, no busy flag and no messages.
    val userId = state.user?.id
    val locale = state.locale
    val strings = stringsFor(locale)
    val colors = axThemeColors
    val scope = rememberCoroutineScope()
    // Starts on the password tab and, being keyed on userId alone, keeps the chosen tab until the
    // account changes.
    var tab by remember(userId) { mutableStateOf("password") }
    val profileState = state.accountProfileState
    // Shared through AppState rather than remembered here, so a loaded profile outlives this
    // screen and is visible to every function given profileState.
    var profile by profileState
    // Keyed on userId and tab, so switching tabs creates a new empty holder and text typed on one
    // tab never carries into another tab's request.
    val recoveryEmailState = remember(userId, tab) { mutableStateOf("") }
    var recoveryEmail by recoveryEmailState
    val currentPasswordState = remember(userId, tab) { mutableStateOf("") }
    var currentPassword by currentPasswordState
    val newPasswordState = remember(userId, tab) { mutableStateOf("") }
    var newPassword by newPasswordState
    val confirmPasswordState = remember(userId, tab) { mutableStateOf("") }
    var confirmPassword by confirmPasswordState
    // The emailed 6-digit code, for setting a first password or deleting the account.
    val code = remember(userId, tab) { mutableStateOf("") }
    // Keyed on the user only, so a tab switch does not reset it; while true, tab changes are
    // ignored and the form fields and buttons are disabled.
    val busyState = remember(userId) { mutableStateOf(false) }
    var busy by busyState
    val errorState = remember(userId) { mutableStateOf<String?>(null) }
    var error by errorState
    val successState = remember(userId) { mutableStateOf<String?>(null) }
    var success by successState
    // Flag for the delete confirmation dialog drawn after the main column; the same holder goes to
    // both deleteAccountSection and deleteConfirmButton.
    val showDeleteDialogState = remember(userId) { mutableStateOf(false) }
    var showDeleteDialog by showDeleteDialogState
    // Runs for the first user id and again on each change, and a change cancels a load still
    // running for the previous id.
    LaunchedEffect(userId) {
        // Another account's profile is never shown while this one loads.
        if (profile?.id != userId) profile = null
        // No request is made without a signed-in user. A failure is shown as the error, and profile
        // then stays null.
        if (userId != null) runCatching {
            // Fetches the profile JSON for this user and parses it with AccountProfile.from; an
            // exception in either step goes to onFailure.
            AccountProfile.from(state.api.accountRequest(userId, "/api/profile"))
        }.onSuccess {
            // Ignore the result if another account signed in meanwhile.
            if (state.user?.id == userId) {
                profile = it
            }
        }.onFailure { if (state.user?.id == userId) error = it.message }
    }
    Column(Modifier.fillMaxSize().background(colors.canvas)) {
        AxTopBar(tr(locale, "Account & security", "账号与安全", "Cuenta y seguridad"), backLabel = strings.back, onBack = onBack)
        // Shown only while a request is running.
        if (busy) LinearProgressIndicator(Modifier.fillMaxWidth(), color = colors.gold)
        Column(
            modifier = Modifier.verticalScroll(rememberScrollState()).padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            AxFrameCard {
                Text(
                    tr(locale, "Account", "账号", "Cuenta"),
                    color = colors.gold,
                    style = MaterialTheme.typography.titleMedium,
                )
                // Receives the holder rather than its value, so the card reflects the profile as
                // soon as the load sets it.
                AccountSecurityContent(state, locale, colors, profileState)
                // This also stays visible, beside the error, after a failed load, because only a
                // successful load sets profile.
                if (profile == null) {
                    Text(tr(locale, "Loading…", "加载中…", "Cargando…"), style = MaterialTheme.typography.bodySmall)
                }
            }
            // The first value of each pair is the key matched by the when below; delete has no
            // entry here and is reached only through the button at the bottom.
            val tabItems = listOf(
                "password" to tr(locale, "Password", "密码", "Contraseña"),
                "email" to tr(locale, "Email", "邮箱", "Correo"),
                "verify" to tr(locale, "Verify email", "验证邮箱", "Verificar"),
                "appeal" to tr(locale, "Appeal", "申诉", "Apelación"),
            )
            AxSegmentedRow(
                options = tabItems,
                selected = tab,
                onSelect = {
                    if (!busy) {
                        tab = it
                        error = null
                        success = null
                    }
                },
            )

            // Error and success are independent, so both lines can show at once if both are set.
            error?.let { Text(it, color = colors.danger, style = MaterialTheme.typography.bodySmall) }
            success?.let { Text(it, color = colors.ok, style = MaterialTheme.typography.bodySmall) }
            when (tab) {
                "password" -> AxFrameCard {
                    // An account without a password yet (Google sign-in) proves itself with an
                    // emailed code instead.
                    if (state.user?.hasPassword == false) {
                        // The check is strict: when the user or hasPassword is null, the
                        // current-password field is shown instead of this code flow. The button
                        // asks /api/auth/verify for a code with purpose password and passes the
                        // confirmation text as the success message.
                        TextButton(enabled = !busy, onClick = {
                            accountSecurityScreenRequest(
                                userId, scope, busyState, errorState, successState, state, onBack, currentPasswordState,
                                newPasswordState, confirmPasswordState, code, profileState, recoveryEmailState,
                                "/api/auth/verify", JSONObject().put("purpose", "password"),
                                tr(locale, "A 6-digit code was sent to your email.", "6 位验证码已发送至邮箱。", "Enviamos un código de 6 dígitos a tu correo."),
                            )
                        }) { Text(tr(locale, "Email a 6-digit verification code", "发送邮箱验证码", "Enviar código por correo")) }
                        // Writes into the shared code holder, which the update request below sends
                        // as code.
                        CodeField(code.value, !busy, locale) { code.value = it }
                    } else OutlinedTextField(
                        value = currentPassword,
                        onValueChange = { currentPassword = it },
                        label = { Text(tr(locale, "Current password", "当前密码", "Contraseña actual")) },
                        enabled = !busy,
                        singleLine = true,
                        visualTransformation = PasswordVisualTransformation(),
                        modifier = Modifier.fillMaxWidth(),
                    )
                    OutlinedTextField(
                        value = newPassword,
                        onValueChange = { newPassword = it },
                        label = { Text(tr(locale, "New password", "新密码", "Nueva contraseña")) },
                        enabled = !busy,
                        singleLine = true,
                        visualTransformation = PasswordVisualTransformation(),
                        modifier = Modifier.fillMaxWidth(),
                    )
                    OutlinedTextField(
                        value = confirmPassword,
                        onValueChange = { confirmPassword = it },
                        label = { Text(tr(locale, "Confirm password", "确认密码", "Confirmar contraseña")) },
                        enabled = !busy,
                        singleLine = true,
                        visualTransformation = PasswordVisualTransformation(),
                        modifier = Modifier.fillMaxWidth(),
                    )
                    AxPrimaryButton(tr(locale, "Update password", "更新密码", "Actualizar contraseña"), {
                        // Validation runs before any request and also clears an earlier error when
                        // both checks pass; for example a 7-character password fails the first
                        // check, and abcdefgh confirmed as abcdefgi fails the second.
                        error = when {
                            newPassword.length !in 8..128 -> tr(locale, "Use a password of 8 to 128 characters.", "新密码需为 8–128 位。", "Usa una contraseña de 8 a 128 caracteres.")
                            newPassword != confirmPassword -> tr(locale, "The two new passwords do not match.", "两次输入的新密码不一致。", "Las dos contraseñas nuevas no coinciden.")
                            else -> null
                        }
                        // The body always carries currentPassword, newPassword and code; on a
                        // code-based account currentPassword is empty because its field is not
                        // shown, and otherwise code stays empty. passwordRewrap hands the old and
                        // new password to the helper as a pair.
                        if (error == null) accountSecurityScreenRequest(
                            userId, scope, busyState, errorState, successState, state, onBack, currentPasswordState,
                            newPasswordState, confirmPasswordState, code, profileState, recoveryEmailState, "/api/auth/password",
                            JSONObject().put("currentPassword", currentPassword).put("newPassword", newPassword).put("code", code.value),
                            tr(locale, "Password updated.", "密码已更新。", "Contraseña actualizada."),
                            passwordRewrap = currentPassword to newPassword,
                        )
                    }, Modifier.fillMaxWidth(), enabled = !busy)
                }

                "email" -> AxFrameCard {
                    OutlinedTextField(
                        value = recoveryEmail,
                        onValueChange = { recoveryEmail = it },
                        label = { Text(tr(locale, "New email address", "新邮箱地址", "Nuevo correo electrónico")) },
                        enabled = !busy,
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    OutlinedTextField(
                        value = currentPassword,
                        onValueChange = { currentPassword = it },
                        label = { Text(tr(locale, "Current password", "当前密码", "Contraseña actual")) },
                        enabled = !busy,
                        singleLine = true,
                        visualTransformation = PasswordVisualTransformation(),
                        modifier = Modifier.fillMaxWidth(),
                    )
                    // The address is sent trimmed, and the button stays disabled until a current
                    // password is typed and the address contains an @, so a@b is already enough to
                    // enable it.
                    AxPrimaryButton(tr(locale, "Update email", "更新邮箱", "Actualizar correo"), {
                        accountSecurityScreenRequest(
                            userId, scope, busyState, errorState, successState, state, onBack, currentPasswordState,
                            recoveryEmailState, confirmPasswordState, code, profileState, recoveryEmailState, "/api/auth/email",
                            JSONObject().put("currentPassword", currentPassword).put("newEmail", recoveryEmail.trim()),
                            tr(locale, "Email address updated.", "邮箱地址已更新。", "Correo electrónico actualizado."),
                        )
                    }, Modifier.fillMaxWidth(), enabled = !busy && currentPassword.isNotBlank() && recoveryEmail.contains('@'))
                }

                "verify" -> AxFrameCard {
                    Text(
                        tr(locale, "Verify the email address of your account.", "验证账号的邮箱地址。", "Verifica el correo de tu cuenta."),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    // Only AppState is passed, so none of this screen's busy, error or success
                    // holders reach this section.
                    verifyEmailContent(state)
                }

                "delete" -> AxFrameCard {
                    // Gets every holder, including the dialog flag, so this section and the dialog
                    // below work on the same state.
                    deleteAccountSection(
                        locale, colors, userId, busyState, errorState, successState, scope, state, onBack,
                        currentPasswordState, newPasswordState, confirmPasswordState, code, profileState,
                        recoveryEmailState, showDeleteDialogState,
                    )
                }

                "appeal" -> AxFrameCard {
                    Text(
                        tr(locale, "Send an appeal about your account.", "提交账号申诉。", "Envía una apelación sobre tu cuenta."),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    // Like the verify tab, it receives only AppState.
                    appealContent(state)
                }
            }
            AccountGroup {
                // Shown under every tab, with the shared profile holder and the verification
                // callback.
                accountVerificationRow(locale, onOpenVerification, profileState)
            }
            // Hidden while the delete tab is open; like the tab row it is disabled while busy and
            // clears old messages when it switches.
            if (tab != "delete") {
                TextButton(
                    enabled = !busy,
                    onClick = {
                        tab = "delete"
                        error = null
                        success = null
                    },
                ) {
                    Text(tr(locale, "Delete account", "删除账号", "Eliminar cuenta"), color = colors.danger)
                }
            }
        }
    }
    // Shown on top of the screen while the flag is set; tapping outside or Cancel only clears the
    // flag and sends nothing.
    if (showDeleteDialog) {
        // The confirm button gets the same holders as the delete section, plus locale and colors
        // for its label.
        AlertDialog(
            onDismissRequest = { showDeleteDialog = false },
            confirmButton = {
                deleteConfirmButton(
                    showDeleteDialogState, userId, busyState, errorState, successState, scope, state, onBack,
                    currentPasswordState, newPasswordState, confirmPasswordState, code, profileState, recoveryEmailState,
                    locale, colors,
                )
            },
            dismissButton = {
                TextButton(onClick = { showDeleteDialog = false }) {
                    Text(strings.cancel)
                }
            },
            title = { Text(tr(locale, "Delete account?", "删除账号？", "¿Eliminar la cuenta?")) },
            text = { Text(tr(locale, "This cannot be undone.", "此操作无法撤销。", "Esta acción no se puede deshacer.")) },
        )
    }
}
