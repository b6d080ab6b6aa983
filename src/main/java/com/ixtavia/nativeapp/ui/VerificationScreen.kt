/*
 * Renders a form for requesting a verification badge and hands image loading and sending to
 * loadPickedProofs and submitVerificationRequest. Both receive the form's state holders and write
 * their results back into them. busy is set to true before each coroutine starts, and while it is
 * true the text fields and both buttons are disabled. Once submitted is true, the form is replaced
 * by a confirmation message.
 */
package com.ixtavia.nativeapp.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.ixtavia.nativeapp.AppState
import kotlinx.coroutines.launch

/** The identity verification request (multipart POST /api/verify): who you are, and up to three proof images. */
@Composable
fun VerificationScreen(state: AppState, onBack: () -> Unit) {
    // Null when signed out; the send button is enabled only when this is non-null, and the click
    // handler reads it with !!.
    val account = state.user?.id
    val locale = state.locale
    val strings = stringsFor(locale)
    val colors = axThemeColors
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keyed on the account, so another sign-in starts an empty form.
    val realName = remember(account) { mutableStateOf("") }
    val category = remember(account) { mutableStateOf("academic") }
    val title = remember(account) { mutableStateOf("") }
    val achievements = remember(account) { mutableStateOf("") }
    val links = remember(account) { mutableStateOf("") }
    // Picked images are held as pairs that carry their bytes in memory. The size of this list
    // drives the "n / 3" line and the limit on the add button.
    val proofs = remember(account) { mutableStateOf<List<Pair<String, ByteArray>>>(emptyList()) }
    val submitted = remember(account) { mutableStateOf(false) }
    val error = remember(account) { mutableStateOf<String?>(null) }
    val busy = remember(account) { mutableStateOf(false) }
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
        if (uris.isNotEmpty()) {
            busy.value = true
            error.value = null
            // The number of free slots is computed at the time of picking: with two proofs already
            // held, loadPickedProofs is given 1.
            scope.launch { loadPickedProofs(uris, 3 - proofs.value.size, context, proofs, strings, error, busy) }
        }
    }

    // A local helper, so the four inputs share the busy rule and full width. Multi-line fields
    // open at three lines.
    @Composable
    fun field(label: String, value: MutableState<String>, singleLine: Boolean = true) = OutlinedTextField(
        value = value.value,
        onValueChange = { value.value = it },
        label = { Text(label) },
        enabled = !busy.value,
        singleLine = singleLine,
        minLines = if (singleLine) 1 else 3,
        modifier = Modifier.fillMaxWidth(),
    )

    Column(Modifier.fillMaxSize().background(colors.canvas)) {
        AxTopBar(tr(locale, "Verification badge", "身份认证徽章", "Insignia de verificación"), onBack = onBack, backLabel = strings.back)
        Column(
            modifier = Modifier.verticalScroll(rememberScrollState()).padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // When submitted is true, return@Column skips the rest of the column, so the form is
            // no longer shown.
            if (submitted.value) {
                Text(
                    tr(locale, "Your request was sent for review. The answer comes as a system message.", "认证申请已提交审核，结果将通过系统消息通知。", "Tu solicitud se envió a revisión. La respuesta llegará como mensaje del sistema."),
                    color = colors.ok,
                    style = MaterialTheme.typography.bodyMedium,
                )
                return@Column
            }
            AxSegmentedRow(
                options = listOf(
                    "academic" to tr(locale, "Academic", "学术", "Académica"),
                    "organization" to tr(locale, "Organization", "机构", "Organización"),
                    "creator" to tr(locale, "Creator", "创作者", "Creador"),
                ),
                selected = category.value,
                onSelect = { category.value = it },
            )
            field(tr(locale, "Real name", "真实姓名", "Nombre real"), realName)
            field(tr(locale, "Title or role", "职位或身份", "Cargo o función"), title)
            field(tr(locale, "Achievements", "主要成果", "Logros"), achievements, singleLine = false)
            field(tr(locale, "Links", "相关链接", "Enlaces"), links, singleLine = false)
            MetaText(tr(locale, "Proof images: ", "证明材料：", "Imágenes de prueba: ") + "${proofs.value.size} / 3")
            AxSecondaryButton(
                tr(locale, "Add proof images", "添加证明图片", "Añadir imágenes"),
                { picker.launch("image/*") },
                enabled = !busy.value && proofs.value.size < 3,
            )
            error.value?.let { Text(it, color = colors.danger, style = MaterialTheme.typography.bodySmall) }
            // Sending needs a signed-in account and a non-blank real name and title; achievements,
            // links and proofs may be empty.
            AxPrimaryButton(
                tr(locale, "Send request", "提交申请", "Enviar solicitud"),
                {
                    busy.value = true
                    // Clearing error first removes the previous failure text while the new attempt
                    // runs.
                    error.value = null
                    scope.launch {
                        // The state holders are passed rather than their values, so the call reads
                        // the current inputs and can set submitted, error and busy.
                        submitVerificationRequest(state, account!!, realName, category, title, achievements, links, proofs, submitted, strings, error, busy)
                    }
                },
                Modifier.fillMaxWidth(),
                enabled = !busy.value && account != null && realName.value.isNotBlank() && title.value.isNotBlank(),
            )
        }
    }
}
