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
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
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

@Composable
fun AccountSecurityScreen(
    state: AppState,
    onBack: () -> Unit,
    onOpenVerification: () -> Unit = {},
) {
    val userId = state.user?.id
    val locale = state.locale
    val strings = stringsFor(locale)
    val colors = axThemeColors
    val scope = rememberCoroutineScope()
    // The selected tab is remembered per account, so a different sign-in starts again on
    // "password".
    var tab by remember(userId) { mutableStateOf("password") }
    var profile by remember(userId) { mutableStateOf<AccountProfile?>(null) }
    // Keyed on tab as well as userId, so switching tabs clears whatever was typed in this field.
    var recoveryEmail by remember(userId, tab) { mutableStateOf("") }
    // Both the "password" and "email" tabs use this field, but the tab key resets it whenever the
    // tab changes, so a value is never carried from one tab to the other.
    var currentPassword by remember(userId, tab) { mutableStateOf("") }
    var newPassword by remember(userId, tab) { mutableStateOf("") }
    var confirmPassword by remember(userId, tab) { mutableStateOf("") }
    // Keyed only on userId, so the delete password survives tab switches and is cleared only when
    // the account changes.
    var deletePassword by remember(userId) { mutableStateOf("") }
    var busy by remember(userId) { mutableStateOf(false) }
    var error by remember(userId) { mutableStateOf<String?>(null) }
    var success by remember(userId) { mutableStateOf<String?>(null) }
    var showDeleteDialog by remember(userId) { mutableStateOf(false) }
    // The effect restarts when userId changes, which cancels a load still running for the previous
    // account.
    LaunchedEffect(userId) {
        // No request is made without a signed-in user. Any failure is caught, and profile then
        // stays null.
        if (userId != null) runCatching {
            AccountProfile.from(state.api.accountRequest(userId, "/api/profile"))
        }.onSuccess {
            // Ignore the result if another account signed in meanwhile.
            if (state.user?.id == userId) profile = it
        }
    }
    Column(Modifier.fillMaxSize().background(colors.canvas)) {
        AxTopBar(tr(locale, "Account & security", "账号与安全", "Cuenta y seguridad"), leftLabel = strings.back, onLeft = onBack)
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
                // With no signed-in user this line shows an empty string.
                Text(state.user?.id.orEmpty(), style = MaterialTheme.typography.bodyMedium)
                // This also stays visible after a failed load, because only a successful load sets
                // profile.
                if (profile == null) {
                    Text(tr(locale, "Loading…", "加载中…", "Cargando…"), style = MaterialTheme.typography.bodySmall)
                }
            }
            // "delete" is deliberately absent from this list. That tab is reached only through the
            // delete link below.
            val tabItems = listOf(
                "password" to tr(locale, "Password", "密码", "Contraseña"),
                "email" to tr(locale, "Email", "邮箱", "Correo"),
                "verify" to tr(locale, "Verify email", "验证邮箱", "Verificar"),
                "appeal" to tr(locale, "Appeal", "申诉", "Apelación"),
            )
            AxSegmentedRow(
                items = tabItems,
                selected = tab,
                onSelect = {
                    if (!busy) {
                        tab = it
                        // Messages belong to the tab they came from, so both are cleared on every
                        // switch.
                        error = null
                        success = null
                    }
                },
            )

            error?.let { Text(it, color = colors.danger, style = MaterialTheme.typography.bodySmall) }
            success?.let { Text(it, color = colors.ok, style = MaterialTheme.typography.bodySmall) }
            // These branch keys must match the tab keys above and the "delete" value set by the
            // link. An unmatched tab value renders no card.
            when (tab) {
                "password" -> AxFrameCard {
                    OutlinedTextField(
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
                }

                "email" -> AxFrameCard {
                    OutlinedTextField(
                        value = recoveryEmail,
                        onValueChange = { recoveryEmail = it },
                        label = { Text(tr(locale, "Email", "邮箱", "Correo")) },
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
                }

                "verify" -> AxFrameCard {
                    Text(
                        tr(locale, "Verify the email address of your account.", "验证账号的邮箱地址。", "Verifica el correo de tu cuenta."),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    OutlinedTextField(
                        value = recoveryEmail,
                        onValueChange = { recoveryEmail = it },
                        label = { Text(tr(locale, "Email", "邮箱", "Correo")) },
                        enabled = !busy,
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }

                "delete" -> AxFrameCard {
                    OutlinedTextField(
                        value = deletePassword,
                        onValueChange = { deletePassword = it },
                        label = { Text(tr(locale, "Current password", "当前密码", "Contraseña actual")) },
                        enabled = !busy,
                        singleLine = true,
                        visualTransformation = PasswordVisualTransformation(),
                        modifier = Modifier.fillMaxWidth(),
                    )
                    // This button only opens the confirmation dialog. It stays disabled until some
                    // non-blank password has been entered.
                    Button(
                        onClick = { showDeleteDialog = true },
                        enabled = !busy && deletePassword.isNotBlank(),
                        colors = ButtonDefaults.buttonColors(containerColor = colors.danger),
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        Text(tr(locale, "Delete account", "删除账号", "Eliminar cuenta"))
                    }
                }

                "appeal" -> AxFrameCard {
                    Text(
                        tr(locale, "Send an appeal about your account.", "提交账号申诉。", "Envía una apelación sobre tu cuenta."),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    OutlinedTextField(
                        value = recoveryEmail,
                        onValueChange = { recoveryEmail = it },
                        label = { Text(tr(locale, "Email", "邮箱", "Correo")) },
                        enabled = !busy,
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
            }
            // Identity verification lives on a separate screen, so this entry is shown on every
            // tab.
            AccountGroup {
                TextButton(onClick = onOpenVerification) {
                    Text(tr(locale, "Identity verification", "身份认证", "Verificación de identidad"))
                }
            }
            // The link is hidden while the delete tab is already open.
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
    // The dialog is placed outside the column so it is not part of the scrolling content.
    if (showDeleteDialog) {
        AlertDialog(
            onDismissRequest = { showDeleteDialog = false },
            confirmButton = {
                TextButton(enabled = !busy, onClick = { showDeleteDialog = false }) {
                    Text(tr(locale, "Delete", "删除", "Eliminar"), color = colors.danger)
                }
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
