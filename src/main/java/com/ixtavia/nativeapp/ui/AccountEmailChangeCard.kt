/*
 * Renders the email-change form inside a Compose column and hands the submission to
 * accountSecurityScreenRequest. All form, loading and message state arrives as caller-owned
 * MutableState holders, so the card reads and writes them directly rather than keeping its own.
 * The form appears only when the account does not report lacking a password. The button builds a
 * JSON body and passes the endpoint path, the caller's states and a localized success message
 * along.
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
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.ixtavia.nativeapp.AppState
import com.ixtavia.nativeapp.data.AccountProfile
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

// Card body for changing the account email: current password, new address and the update action.
@Composable
private fun ColumnScope.AccountSecurityCardContent(
    language: String,
    colors: IxtaViaSurfaceColors,
    appState: AppState,
    currentPassword: MutableState<String>,
    newEmail: MutableState<String>,
    uid: String?,
    isLoading: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    successMessage: MutableState<String?>,
    scope: CoroutineScope,
    onSuccess: () -> Unit,
    confirmPassword: MutableState<String>,
    code: MutableState<String>,
    profile: MutableState<AccountProfile?>,
    submittedAppealReason: MutableState<String>
) {
    Text(tr(language, "Change email address", "修改绑定邮箱", "Cambiar correo electrónico"), color = colors.ink, style = MaterialTheme.typography.headlineSmall)
    Spacer(Modifier.height(10.dp))
    // Only an explicit false hides the form; a null user or a null hasPassword still shows the
    // fields, because the comparison with false is then not true.
    if (appState.user?.hasPassword == false) {
        Text(
            tr(language, "Set an account password first, then use it to confirm a new email address.", "请先在「密码」页设置账号密码，再修改邮箱地址。", "Configura primero una contraseña para confirmar el nuevo correo."),
            color = colors.inkSecondary,
            style = MaterialTheme.typography.bodyMedium
        )
    } else {
        // Every input is disabled while isLoading is true, so values cannot change while a request
        // is running.
        PasswordField(tr(language, "Current password", "当前密码", "Contraseña actual"), currentPassword.value, !isLoading.value) {
            currentPassword.value = it
        }
        Spacer(Modifier.height(10.dp))
        // Input is cut to its first 254 characters on every change, so pasting a longer address
        // keeps only that prefix.
        OutlinedTextField(
            value = newEmail.value,
            onValueChange = { newEmail.value = it.take(254) },
            modifier = Modifier.fillMaxWidth(),
            enabled = !isLoading.value,
            label = { Text(tr(language, "New email address", "新邮箱地址", "Nuevo correo electrónico")) },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
            singleLine = true,
            shape = RoundedCornerShape(12.dp)
        )
        Spacer(Modifier.height(16.dp))
        // Enabling needs no running request, a non-blank password and an '@' anywhere, so "a@"
        // passes while "ab" or a password of only spaces keeps it disabled. The body trims the
        // email but sends the password exactly as typed.
        AxPrimaryButton(
            text = tr(language, "Update email", "更新邮箱", "Actualizar correo"),
            modifier = Modifier.fillMaxWidth(),
            enabled = !isLoading.value && currentPassword.value.isNotBlank() && newEmail.value.contains('@'),
            onClick = {
                val body = JSONObject()
                    .put("currentPassword", currentPassword.value)
                    .put("newEmail", newEmail.value.trim())
                accountSecurityScreenRequest(uid, scope, isLoading, errorMessage, successMessage, appState, onSuccess, currentPassword, newEmail, confirmPassword, code, profile, submittedAppealReason, "/api/auth/email", body, tr(language, "Email address updated.", "邮箱地址已更新。", "Correo electrónico actualizado."))
            }
        )
    }
}
