/*
 * Renders the account security screen, where a signed-in user sets or changes the account password
 * and can open a dialog that shows the account handle as selectable text. Every server action goes
 * through the local request function. It posts a JSON body for the current account on the IO
 * dispatcher, then, for a password change, calls appState.rewrapAccountDmKeyOnPasswordChange with
 * the old and new passwords. The form and request share Compose state: isBusy disables the inputs
 * while a call runs, and errorMessage carries both failures and success notices. A 401 from any
 * call goes through dismissForAuthFailure, which wipes the form before handing control to
 * onAuthExpired.
 */
package com.ixtavia.nativeapp.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.ixtavia.nativeapp.AppState
import com.ixtavia.nativeapp.R
import com.ixtavia.nativeapp.data.ApiException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * accountId is nullable, and when it is null request does nothing, so every form button press
 * becomes a silent no-op rather than an error.
 */
@Composable
fun AccountSecurityScreen(
    appState: AppState,
    accountId: String?,
    lang: String,
    onAuthExpired: () -> Unit = {}
) {
    val colors = axThemeColors
    val scope = rememberCoroutineScope()
    // The form fields are kept with remember, so they survive recomposition; request and
    // dismissForAuthFailure reset all four of them together.
    var currentPassword by remember { mutableStateOf("") }
    var newPassword by remember { mutableStateOf("") }
    var repeatPassword by remember { mutableStateOf("") }
    var verificationCode by remember { mutableStateOf("") }
    var pendingVerification by remember { mutableStateOf<String?>(null) }
    var securityVersion by remember { mutableStateOf(0) }
    // This is true from the moment request starts until its coroutine's finally block runs, and
    // the form inputs and both form buttons read it through enabled.
    var isBusy by remember { mutableStateOf(false) }
    // This holds both errors and success notices, because request writes successMessage here too,
    // and it is shown as one line under the progress bar.
    var errorMessage by remember { mutableStateOf<String?>(null) }
    var activeQrPhrase by remember { mutableStateOf<String?>(null) }
    var retryAction by remember { mutableStateOf<(() -> Unit)?>(null) }

    // This returns true only for an ApiException with status 401. Any other error, including a
    // non-API exception, returns false and is left for the caller to report.
    fun dismissForAuthFailure(error: Throwable): Boolean {
        if ((error as? ApiException)?.status != 401) return false
        retryAction = null
        currentPassword = ""
        newPassword = ""
        repeatPassword = ""
        verificationCode = ""
        pendingVerification = null
        // The session notice is set before onAuthExpired is called, so it is already in place when
        // the callback runs.
        errorMessage = tr(lang, "Your session has expired. Please sign in again.",
            "登录状态已过期，请重新登录。",
            "La sesión expiró. Inicia sesión otra vez.")
        securityVersion += 1
        onAuthExpired()
        return true
    }

    fun request(
        path: String,
        body: JSONObject,
        successMessage: String,
        passwordPair: Pair<String, String>? = null
    ) {
        // This returns before isBusy is touched, so a null accountId leaves the screen idle with
        // no message.
        val account = accountId ?: return
        isBusy = true
        errorMessage = null
        scope.launch {
            try {
                // Only the network call runs on the IO dispatcher. The lines after it resume on
                // the scope's own dispatcher, where the Compose state is written.
                withContext(Dispatchers.IO) {
                    appState.api.accountRequest(account, path, "POST", body)
                }
                if (path == "/api/auth/verify") {
                    // The code is delivered by email; only the code-entry field is shown.
                    pendingVerification = path
                }
                // This runs only when a passwordPair is passed, which only the update button does,
                // and only after the server accepted the change. If it throws, control jumps to
                // catch and the form keeps its values.
                if (passwordPair != null) {
                    appState.rewrapAccountDmKeyOnPasswordChange(
                        currentPassword = passwordPair.first,
                        newPassword = passwordPair.second
                    )
                }
                // Any success clears every field, including after the code request. So a new
                // password typed before asking for the code has to be entered again.
                currentPassword = ""; newPassword = ""; repeatPassword = ""; verificationCode = ""
                pendingVerification = null
                retryAction = null
                securityVersion += 1
                errorMessage = successMessage
            } catch (error: Throwable) {
                retryAction = null
                // return@launch still runs the finally block, so isBusy is reset after a 401 as
                // well.
                if (dismissForAuthFailure(error)) return@launch
                // For example, a 409 from /api/auth/password shows the vault notice followed by
                // the server's message text. Any other status shows error.message unchanged.
                if (error is ApiException && error.status == 409) {
                    // The notice is written from a separately launched coroutine on the same scope
                    // rather than inline.
                    scope.launch {
                        val localizedMessage = error.message
                        errorMessage = tr(
                            lang,
                            "This password is used in the vault. $localizedMessage",
                            "该密码已在保险库中使用。$localizedMessage",
                            "Esta contraseña se usa en la bóveda. $localizedMessage"
                        )
                    }
                } else {
                    errorMessage = error.message
                }
            } finally {
                isBusy = false
            }
        }
    }

    // While a QR phrase is set, only the dialog is composed and the early return skips the whole
    // form. Dismissing or cancelling clears the phrase and brings the form back.
    val qrPhrase = activeQrPhrase
    if (qrPhrase != null) {
        AlertDialog(
            onDismissRequest = { activeQrPhrase = null },
            confirmButton = { TextButton(onClick = { activeQrPhrase = null }) { Text(stringsFor(lang).cancel) } },
            text = { SelectableBody(qrPhrase) },
        )
        return
    }
    // This is read once per composition for the QR button; the card below reads appState.user
    // again into its own shadowing user.
    val user = appState.user
    Column(Modifier.testTag("verify-tab-all")) {
        AxTopBar(
            title = tr(lang, "Security", "安全", "Seguridad"),
            onBack = null,
            trailing = {
                IconButton(modifier = Modifier.size(40.dp), onClick = {
                    activeQrPhrase = user?.handle
                    if (activeQrPhrase == null) {
                        // This is reached only when user?.handle is null, for example with no user
                        // loaded. The message then shows under the top bar and no dialog opens.
                        errorMessage = tr(lang, "Sign in again to show your account QR.",
                            "请重新登录以显示账号二维码。",
                            "Vuelve a iniciar sesión para mostrar el QR.")
                    }
                }) {
                    Image(
                        painterResource(R.drawable.ax_qr),
                        contentDescription = tr(lang, "Show account QR", "显示账号二维码",
                            "Mostrar QR de cuenta"),
                        contentScale = ContentScale.Fit
                    )
                }
            },
        )
        MetaText(tr(lang, "Sessions, password, and recovery.",
            "会话、密码和恢复。", "Sesiones, contraseña y recuperación."))
        if (isBusy) LinearProgressIndicator(Modifier.fillMaxWidth())
        errorMessage?.let { Text(it, color = colors.inkSecondary) }
        AxFrameCard {
            val user = appState.user
            Text(
                text = if (user != null && !user.hasPassword) tr(lang, "Set account password", "设置账号密码", "Configurar contraseña") else tr(lang, "Change password", "修改密码", "Cambiar contraseña"),
                style = MaterialTheme.typography.headlineSmall,
                color = colors.ink
            )
            Spacer(Modifier.height(6.dp))
            Text(
                text = tr(
                    lang,
                    "Other sessions will be signed out. Your account-mode encrypted message key is automatically re-wrapped.",
                    "其他登录会话将被退出；账号模式的加密私信密钥会自动同步更新。",
                    "Las demás sesiones se cerrarán y tu clave de mensajes se actualizará automáticamente."
                ),
                style = MaterialTheme.typography.bodySmall,
                color = colors.muted
            )
            Spacer(Modifier.height(14.dp))
            // Set mode applies only when a user is loaded and has no password. With no user, the
            // screen falls back to the change-password layout with a current-password field.
            if (user != null && !user.hasPassword) {
                TextButton(
                    onClick = {
                        val body = JSONObject().put("purpose", "password")
                        request(
                            "/api/auth/verify",
                            body,
                            tr(lang, "A 6-digit code was sent to your email.", "6 位验证码已发送至邮箱。", "Enviamos un código de 6 dígitos a tu correo.")
                        )
                    },
                    enabled = !isBusy
                ) {
                    Text(
                        tr(lang, "Email a 6-digit verification code", "发送邮箱验证码", "Enviar código por correo"),
                        color = colors.gold
                    )
                }
                // The entered code is sent later as the code key of the update request, not on its
                // own.
                CodeField(value = verificationCode, enabled = !isBusy, languageOption = lang) {
                    verificationCode = it
                }
                Spacer(Modifier.height(10.dp))
            } else {
                PasswordField(
                    label = tr(lang, "Current password", "当前密码", "Contraseña actual"),
                    value = currentPassword,
                    enabled = !isBusy
                ) { currentPassword = it }
                Spacer(Modifier.height(10.dp))
            }
            PasswordField(
                label = tr(lang, "New password (8–128 chars)", "新密码（8–128 位）", "Nueva contraseña (8–128 caracteres)"),
                value = newPassword,
                enabled = !isBusy
            ) { newPassword = it }
            Spacer(Modifier.height(10.dp))
            PasswordField(
                label = tr(lang, "Repeat new password", "再次输入新密码", "Repetir nueva contraseña"),
                value = repeatPassword,
                enabled = !isBusy
            ) { repeatPassword = it }
            Spacer(Modifier.height(16.dp))
            // Set mode needs exactly six code characters, so "12345" keeps the button disabled.
            // Change mode needs any non-blank current password.
            val verificationReady = if (user != null && !user.hasPassword) verificationCode.length == 6 else currentPassword.isNotBlank()
            // For example, "abcdefg" (7 characters) keeps the button disabled, while "abcdefgh"
            // (8) enables it once the repeat matches and verification is ready. The upper bound is
            // 128 characters.
            val passwordActionReady = !isBusy &&
                newPassword.length in 8..128 &&
                newPassword == repeatPassword &&
                verificationReady
            // The body always carries all three keys: in set mode currentPassword is whatever the
            // hidden field holds, and in change mode code is whatever the hidden code field holds.
            // The same pair is then handed to the re-wrap step after the server accepts it.
            AxPrimaryButton(
                text = tr(lang, "Update password", "更新密码", "Actualizar contraseña"),
                modifier = Modifier.fillMaxWidth(),
                enabled = passwordActionReady,
                onClick = {
                    val passwordPair = currentPassword to newPassword
                    val body = JSONObject().put("currentPassword", passwordPair.first).put("newPassword", passwordPair.second).put("code", verificationCode)
                    request(
                        "/api/auth/password",
                        body,
                        tr(lang, "Password updated.", "密码已更新。", "Contraseña actualizada."),
                        passwordPair
                    )
                }
            )
        }
    }
}
