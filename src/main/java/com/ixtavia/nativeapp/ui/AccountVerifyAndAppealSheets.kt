/*
 * Renders two bottom-sheet dialogs driven by AppState: one requests and submits an email
 * verification code, the other sends a moderation appeal. Each public modal passes its AppState
 * flag to AppModal, which composes nothing while the flag is false and clears the flag on dismiss.
 * Each content function keeps its own busy, message and error state. It hands their setters, an
 * endpoint, a JSON body and a success text to sendAccountRequest, then shows the outcome through
 * ResultText. That state is remembered inside the sheet, so closing and reopening a sheet starts
 * it empty.
 */
package com.ixtavia.nativeapp.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.ixtavia.nativeapp.AppState

import org.json.JSONObject

enum class AccountAction { Email, Phone, Password, Sessions, TwoFactor, RequestExport, DeleteApi, DeleteRecovery, IrreversibleDelete }

@Composable fun VerifyEmailModal(s: AppState) { AppModal(s.showVerifyEmailModal, { s.showVerifyEmailModal = false }) { verifyEmailContent(s) } }

@Composable internal fun verifyEmailContent(s: AppState) {
    val colors = LocalIxtaViaColors.current
    val locale = s.locale
    Text(tr(locale, "Verify your email", "验证邮箱", "Verificar correo electrónico"), style = MaterialTheme.typography.headlineSmall, color = colors.ink)
    Spacer(Modifier.height(8.dp))
    val profile = s.accountProfile; var code by remember { mutableStateOf("") }
    val scope = rememberCoroutineScope(); var busy by remember { mutableStateOf(false) }; var message by remember { mutableStateOf<String?>(null) }; var error by remember { mutableStateOf<String?>(null) }
    // Comparing with true sends a null profile or a null flag to the else branch, so the form
    // stays visible until the profile reports the email as verified.
    if (profile?.emailVerified == true) { Text(tr(locale, "Your email address is already verified.", "你的账号邮箱已完成验证。", "Tu dirección de correo ya está verificada."), style = MaterialTheme.typography.bodyMedium, color = colors.ok) }
    else {
        // Both buttons post to the same endpoint: an empty body asks for a code, and a body
        // carrying code submits it; each passes its own success text.
        AxSecondaryButton(tr(locale, "Send verification code", "发送验证码", "Enviar código"), { sendAccountRequest(s, scope, { busy = it }, { message = it }, { error = it }, "/api/auth/verify", JSONObject(), tr(locale, "Check your email for the 6-digit code.", "请查收邮箱中的 6 位验证码。", "Revisa tu correo para ver el código de 6 dígitos.")) }, enabled = !busy)
        Spacer(Modifier.height(12.dp)); CodeField(code, !busy, locale) { code = it }; Spacer(Modifier.height(14.dp))
        // The button is enabled only while idle and when the entry is exactly six characters long,
        // so five characters leave it disabled.
        AxPrimaryButton(tr(locale, "Verify email", "确认验证", "Verificar correo"), { sendAccountRequest(s, scope, { busy = it }, { message = it }, { error = it }, "/api/auth/verify", JSONObject().put("code", code), tr(locale, "Email verified.", "邮箱已验证。", "Correo verificado.")) }, Modifier.fillMaxWidth(), !busy && code.length == 6)
    }
    ResultText(message, error, colors)
}

@Composable fun AppealModal(s: AppState) { AppModal(s.showAppealModal, { s.showAppealModal = false }) { appealContent(s) } }

@Composable internal fun appealContent(s: AppState) {
    val colors = LocalIxtaViaColors.current
    val locale = s.locale
    Text(tr(locale, "Moderation appeal", "处罚申诉", "Apelación de moderación"), style = MaterialTheme.typography.headlineSmall, color = colors.ink)
    Spacer(Modifier.height(6.dp)); Text(tr(locale, "If your account has an active moderation restriction, submit a factual explanation for review (10–2,000 characters).", "若当前账号存在社区限制，可提交 10–2000 字的事实说明申请人工复核。", "Si tu cuenta tiene una restricción activa, envía una explicación detallada (10–2000 caracteres)."), style = MaterialTheme.typography.bodySmall, color = colors.muted)
    Spacer(Modifier.height(12.dp)); var text by remember { mutableStateOf("") }; var busy by remember { mutableStateOf(false) }; var message by remember { mutableStateOf<String?>(null) }; var error by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    // Input past 2,000 characters is cut at entry, which enforces the stated upper limit; the
    // lower limit of 10 is enforced only by the button's enabled check.
    OutlinedTextField(text, { text = it.take(2000) }, Modifier.fillMaxWidth(), enabled = !busy, label = { Text(tr(locale, "Reason for appeal", "申诉说明", "Motivo de la apelación")) }, maxLines = 6, minLines = 3, shape = RoundedCornerShape(12.dp))
    Spacer(Modifier.height(14.dp))
    // The trimmed text is measured for the minimum length, so "  too short  " counts 9 characters
    // and keeps the button disabled.
    AxPrimaryButton(tr(locale, "Submit appeal", "提交申诉", "Enviar apelación"), {
        // This repeats the uid check from the enabled condition, so a missing user, read as 0, or
        // a non-positive uid returns before any request is sent.
        val currentUid = s.user?.uid ?: 0L; if (currentUid <= 0L) return@AxPrimaryButton
        // The reason is trimmed before sending, the same way the length check measures it.
        sendAccountRequest(s, scope, { busy = it }, { message = it }, { error = it }, "/api/appeal", JSONObject().put("uid", currentUid).put("reason", text.trim()), tr(locale, "Appeal submitted for review.", "申诉已提交审核。", "Apelación enviada a revisión."))
    }, Modifier.fillMaxWidth(), !busy && text.trim().length >= 10 && (s.user?.uid ?: 0L) > 0L)
    ResultText(message, error, colors)
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable private fun AppModal(show: Boolean, onDismiss: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    // Returning early keeps the sheet, its sheet state and the content's remembered state out of
    // composition while it is hidden.
    if (!show) return
    val sheetState = rememberModalBottomSheetState()
    val colors = LocalIxtaViaColors.current
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = colors.tray,
    ) {
        // The column pads for the navigation bars and the on-screen keyboard and scrolls
        // vertically, so long content and the text fields stay reachable while typing. The padding
        // comes after verticalScroll, so it applies inside the scrolled content.
        Column(
            Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .imePadding()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 18.dp, vertical = 8.dp),
            content = content,
        )
    }
}

// A sheet's last outcome under its buttons: the error, else the notice.
@Composable private fun ResultText(message: String?, error: String?, colors: IxtaViaSurfaceColors) {
    (error ?: message)?.let {
        // The spacer is emitted only together with text, so a sheet with no outcome yet leaves no
        // extra gap.
        Spacer(Modifier.height(10.dp))
        Text(it, color = if (error != null) colors.danger else colors.ok, style = MaterialTheme.typography.bodySmall)
    }
}
