/*
 * Builds the account-deletion part of an account-security screen, along with an appeal submission
 * and a verification-badge row. Every network action goes through accountSecurityScreenRequest,
 * and each call passes it the same shared MutableState holders: busy, error, notice, the password
 * fields, code, profile and reason. Deletion takes two steps. The section first asks for an
 * emailed code. Once six characters are entered, its danger button only sets confirmOpen, and
 * deleteConfirmButton sends the final request through confirmAccountDeletion.
 */
package com.ixtavia.nativeapp.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.ixtavia.nativeapp.AppState
import com.ixtavia.nativeapp.data.AccountProfile
import kotlinx.coroutines.CoroutineScope

import org.json.JSONObject

/**
 * Posts the trimmed appeal text to /api/appeal. The uid in the JSON body comes from app.user and
 * falls back to 0L when app.user is null, while the uid string parameter is handed to the request
 * helper separately.
 */
private fun submitAppeal(
  app: AppState, lang: String, reason: MutableState<String>, uid: String, scope: CoroutineScope,
  busy: MutableState<Boolean>, error: MutableState<String?>, notice: MutableState<String?>,
  onDone: () -> Unit,
  currentPassword: MutableState<String>, newPassword: MutableState<String>, confirmPassword: MutableState<String>,
  code: MutableState<String>, profile: MutableState<AccountProfile?>
) {
  accountSecurityScreenRequest(
    uid,
    scope,
    busy,
    error,
    notice,
    app,
    onDone,
    currentPassword,
    newPassword,
    confirmPassword,
    code,
    profile,
    reason,
    "/api/appeal",
    JSONObject().put("uid", app.user?.uid ?: 0L).put("reason", reason.value.trim()),
    tr(
      lang,
      "Your appeal has been submitted for review.",
      "申诉已提交，复核结果将通过系统消息通知。",
      "Tu apelación ha sido enviada para revisión."
    )
  )
}

@Composable
internal fun ColumnScope.accountVerificationRow(
  lang: String,
  onClick: () -> Unit,
  profileState: MutableState<AccountProfile?>
) {
  // The subtitle is the profile's verification text, or an invitation to apply when the profile or
  // its verification field is null.
  AccountRow(
    AppSymbols.verified,
    tr(lang, "Verification badge", "身份认证徽章", "Insignia de verificación"),
    profileState.value?.verification
      ?: tr(lang, "Apply for an academic, organization, or creator badge", "申请学术、机构、企业或创作者认证", "Solicitar insignia académica o institucional"),
    onClick = onClick
  )
}

// Opens the deletion sheet and clears any pending messages.
private fun openDeleteSheet(
  mode: MutableState<String>,
  notice: MutableState<String?>,
  error: MutableState<String?>
) {
  mode.value = "delete"
  notice.value = null
  error.value = null
}

@Composable
private fun RowScope.deleteButtonLabel(lang: String, colors: IxtaViaSurfaceColors) {
  Text(tr(lang, "Delete account…", "注销账号…", "Eliminar cuenta…"), color = colors.danger)
}

@Composable
internal fun ColumnScope.deleteAccountSection(
  lang: String,
  colors: IxtaViaSurfaceColors,
  uid: String?,
  busy: MutableState<Boolean>,
  error: MutableState<String?>,
  notice: MutableState<String?>,
  scope: CoroutineScope,
  app: AppState,
  onDone: () -> Unit,
  currentPassword: MutableState<String>,
  newPassword: MutableState<String>,
  confirmPassword: MutableState<String>,
  code: MutableState<String>,
  profile: MutableState<AccountProfile?>,
  reason: MutableState<String>,
  confirmOpen: MutableState<Boolean>
) {
  Text(
    tr(lang, "Delete account", "注销账号", "Eliminar cuenta"),
    color = colors.danger,
    style = MaterialTheme.typography.headlineSmall
  )
  Spacer(Modifier.height(8.dp))
  Text(
    tr(
      lang,
      "Permanently deletes your account, publications, learning records, and private messages. This cannot be undone.",
      "永久删除你的账号信息、发表内容、学习记录与私信。此操作不可撤销。",
      "Elimina permanentemente tu cuenta, publicaciones, registros y mensajes privados. No se puede deshacer."
    ),
    color = colors.inkSecondary,
    style = MaterialTheme.typography.bodySmall
  )
  Spacer(Modifier.height(12.dp))
  // Pressing this posts an empty JSON body to /api/account/delete, and on success the notice says
  // a code was emailed. The button is disabled while busy, so a second tap cannot start an
  // overlapping request.
  AxSecondaryButton(
    tr(lang, "Send deletion code", "发送注销确认码", "Enviar código de eliminación"),
    ({
      accountSecurityScreenRequest(
        uid,
        scope,
        busy,
        error,
        notice,
        app,
        onDone,
        currentPassword,
        newPassword,
        confirmPassword,
        code,
        profile,
        reason,
        "/api/account/delete",
        JSONObject(),
        tr(lang, "A deletion confirmation code was sent to your email.", "注销确认码已发送至邮箱。", "Se envió un código de confirmación a tu correo.")
      )
    }),
    enabled = !busy.value
  )
  Spacer(Modifier.height(12.dp))
  // Each edit writes straight into the shared code state, and the field is disabled while a
  // request is running.
  CodeField(code.value, !busy.value, lang) { code.value = it }
  Spacer(Modifier.height(14.dp))
  // This button does not delete anything itself; it only opens the confirmation dialog. It is
  // enabled only when nothing is busy and the code is exactly six characters long, so "12345"
  // keeps it disabled. Any six characters count, not only digits.
  AxSecondaryButton(
    tr(lang, "Permanently delete account", "永久注销账号", "Eliminar cuenta permanentemente"),
    ({ confirmOpen.value = true }),
    modifier = Modifier.fillMaxWidth(),
    enabled = !busy.value && code.value.length == 6,
    danger = true
  )
}

/**
 * Hides the confirmation dialog by clearing confirmOpen and leaves the entered code and all other
 * state untouched.
 */
private fun closeDeleteConfirm(confirmOpen: MutableState<Boolean>) {
  confirmOpen.value = false
}

@Composable
private fun deleteConfirmTitle(lang: String) {
  Text(tr(lang, "Permanently delete your account?", "永久注销你的账号？", "¿Eliminar tu cuenta permanentemente?"))
}

@Composable
private fun deleteConfirmText(lang: String) {
  Text(tr(lang, "Your data and messages cannot be recovered afterwards.", "注销后所有资料与消息均无法恢复。", "Tus datos y mensajes no se podrán recuperar."))
}

@Composable
internal fun deleteConfirmButton(
  confirmOpen: MutableState<Boolean>,
  uid: String?,
  busy: MutableState<Boolean>,
  error: MutableState<String?>,
  notice: MutableState<String?>,
  scope: CoroutineScope,
  app: AppState,
  onDone: () -> Unit,
  currentPassword: MutableState<String>,
  newPassword: MutableState<String>,
  confirmPassword: MutableState<String>,
  code: MutableState<String>,
  profile: MutableState<AccountProfile?>,
  reason: MutableState<String>,
  lang: String,
  colors: IxtaViaSurfaceColors
) {
  // confirmAccountDeletion receives confirmOpen, code and a callback. Whatever path, body, notice
  // and clearsSession it supplies are forwarded here to accountSecurityScreenRequest with the
  // shared state, so the final endpoint and body are chosen inside confirmAccountDeletion. This is
  // the only call in the file that passes clearsSession.
  TextButton(
    onClick = {
      confirmAccountDeletion(confirmOpen, code) { path, body, successNotice, clearsSession ->
        accountSecurityScreenRequest(
          uid, scope, busy, error, notice, app, onDone, currentPassword, newPassword, confirmPassword, code, profile, reason,
          path, body, successNotice, clearsSession
        )
      }
    }
  ) {
    // The button's label is drawn by DeleteLabel using the same lang and colors.
    DeleteLabel(lang, colors)
  }
}
