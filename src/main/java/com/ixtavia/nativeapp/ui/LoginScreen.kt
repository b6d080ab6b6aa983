package com.ixtavia.nativeapp.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixtavia.nativeapp.AppState
import com.ixtavia.nativeapp.data.GooglePoll
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Sign-in / register / Google sign-in screen (mode 0 = sign in, 1 = register; the Google
// connect request is polled every 5s).
@Composable
fun LoginScreen(state: AppState, onBack: () -> Unit, onDone: () -> Unit) {
    val loc = state.locale
    val s = stringsFor(loc)
    val c = axThemeColors
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // Values kept with rememberSaveable survive configuration changes. The sign-in password, PIN,
    // loading flags and errors use remember, so they reset.
    var mode by rememberSaveable { mutableIntStateOf(0) }   // 0 signin, 1 register
    // Sign-in fields
    var siUser by rememberSaveable { mutableStateOf("") }
    var siPwd by remember { mutableStateOf("") }
    var siPin by remember { mutableStateOf("") }
    var siRemember by remember { mutableStateOf(false) }
    var siLoading by remember { mutableStateOf(false) }
    var siError by remember { mutableStateOf<String?>(null) }
    // Register fields
    var reStep by rememberSaveable { mutableIntStateOf(0) }
    var reName by rememberSaveable { mutableStateOf("") }
    var rePwd by rememberSaveable { mutableStateOf("") }
    var rePin by rememberSaveable { mutableStateOf("") }
    var reAge by rememberSaveable { mutableStateOf("") }
    var reResidence by rememberSaveable { mutableStateOf("") }
    var reContact by rememberSaveable { mutableStateOf("") }
    var rePhone by rememberSaveable { mutableStateOf("") }
    var reEmail by rememberSaveable { mutableStateOf("") }
    var reCode by remember { mutableStateOf("") }
    var reCodeId by remember { mutableStateOf("") }
    var reCodeTarget by remember { mutableStateOf("") }
    var reLoading by remember { mutableStateOf(false) }
    var reError by remember { mutableStateOf<String?>(null) }
    var reInfo by remember { mutableStateOf<String?>(null) }
    // The age is recomputed only when the reAge text changes.
    val ageValue = remember(reAge) { computeAge(reAge) }

    // The "connect Google" polling state.
    var googleUserCode by remember { mutableStateOf<String?>(null) }
    var googleProvider by remember { mutableStateOf("") }
    var googleDeviceCode by remember { mutableStateOf("") }
    var googleMessage by remember { mutableStateOf<String?>(null) }
    var googleLoading by remember { mutableStateOf(false) }

    Column(Modifier.fillMaxSize().background(c.canvas)) {
        AxTopBar(title = if (mode == 0) s.signIn else tr(loc, "Create account", "注册账号", "Crear cuenta"), onBack = onBack, backLabel = s.back)
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp, vertical = 18.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            AxSegmentedRow(
                options = listOf(0 to s.signIn, 1 to tr(loc, "Create account", "注册账号", "Crear cuenta")),
                selected = mode,
                onSelect = { mode = it; siError = null; reError = null },
            )
            if (mode == 0) {
                // ── Sign-in card.
                AxFrameCard {
                    AxField(s.loginUsernameLabel, siUser, { siUser = it }, focused = siUser.isNotBlank())
                    AxField(s.loginPasswordLabel, siPwd, { siPwd = it }, focused = siPwd.isNotBlank(), isPassword = true)
                    AxCheckRow(s.loginRemember, siRemember, { siRemember = it })
                    AxPrimaryButton(s.loginSignIn, {
                        // Only the username is trimmed, so leading or trailing spaces in the
                        // password are kept.
                        val u = siUser.trim(); val p = siPwd
                        // A username made only of spaces counts as empty.
                        if (u.isEmpty() || p.isEmpty()) { siError = s.loginErrorFillRequired; return@AxPrimaryButton }
                        scope.launch {
                            // siLoading drives the button's loading state until the sign-in call
                            // finishes either way.
                            siLoading = true
                            runCatching { state.signIn(u, p, siRemember) }
                                .onSuccess { onDone() }
                                .onFailure { siError = it.message?.takeIf { m -> m.isNotBlank() } ?: s.loadFail }
                            siLoading = false
                        }
                    }, fullWidth = true, loading = siLoading)
                    if (siError != null) Text(siError!!, color = c.danger, style = MaterialTheme.typography.bodySmall)
                }
            } else {
                // ── Register card.
                AxFrameCard {
                    AxField(tr(loc, "Username", "用户名", "Usuario"), reName, { reName = it }, focused = reName.isNotBlank())
                    AxField(tr(loc, "Password (≥6)", "密码(≥6)", "Contraseña (≥6)"), rePwd, { rePwd = it }, focused = rePwd.isNotBlank(), isPassword = true)
                    AxField(tr(loc, "Phone PIN", "手机 PIN", "PIN teléfono"), rePin, { rePin = it }, focused = rePin.isNotBlank(), isPassword = true)
                    AxField(tr(loc, "Age (17+)", "年龄(17+)", "Edad (17+)"), reAge, { reAge = it }, focused = reAge.isNotBlank())
                    AxField(tr(loc, "Residence", "居住地", "Residencia"), reResidence, { reResidence = it }, focused = reResidence.isNotBlank())
                    AxField(tr(loc, "WeChat / Messenger", "微信 / Messenger", "WeChat / Messenger"), reContact, { reContact = it }, focused = reContact.isNotBlank())
                    AxField(tr(loc, "Phone number", "手机号", "Teléfono"), rePhone, { rePhone = it }, focused = rePhone.isNotBlank())
                    AxField(s.authEmail, reEmail, { reEmail = it }, focused = reEmail.isNotBlank())
                    Text(tr(loc, "Age 17+ only. Data encrypted in transit.", "仅限17岁以上。数据传输加密。", "Solo mayores de 17. Datos cifrados."),
                        color = c.muted, style = MaterialTheme.typography.bodySmall)
                    AxPrimaryButton(tr(loc, "Create account", "注册账号", "Crear cuenta"), {
                        val evaluation = evaluateRegister(reName, rePwd, rePin, reAge, reResidence, rePhone, reEmail)
                        // Missing-field messages take priority over the age message, and only one
                        // message is shown.
                        val msg = evaluation.fillMessage ?: evaluation.ageMessage
                        if (msg != null) { reError = msg; return@AxPrimaryButton }
                        val payload = evaluation.encryptedPayload
                        // If validation passes but no payload is produced, the generic failure is
                        // shown and register is never called.
                        if (payload == null) { reError = s.loadFail; return@AxPrimaryButton }
                        scope.launch {
                            reLoading = true
                            // ageValue was computed from the same reAge text when the screen last
                            // recomposed.
                            runCatching { state.register(payload, ageValue) }
                                .onSuccess { onDone() }
                                .onFailure { reError = it.message?.takeIf { m -> m.isNotBlank() } ?: s.loadFail }
                            reLoading = false
                        }
                    }, fullWidth = true, loading = reLoading)
                    if (reError != null) Text(reError!!, color = c.danger, style = MaterialTheme.typography.bodySmall)
                }
            }

            // ── Google sign-in.
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                HorizontalDivider(modifier = Modifier.weight(1f), color = c.line)
                Text(tr(loc, "or", "或", "o"), color = c.muted, style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(horizontal = 12.dp))
                HorizontalDivider(modifier = Modifier.weight(1f), color = c.line)
            }
            AxSecondaryButton(s.googleSignIn, {
                scope.launch {
                    // Clearing the old message here means a retry does not show a stale error. The
                    // button stays disabled while googleLoading is true, which prevents
                    // overlapping connect requests.
                    googleLoading = true; googleMessage = null
                    runCatching { state.googleConnect() }
                        .onSuccess { c0 ->
                            googleProvider = c0.provider
                            googleDeviceCode = c0.deviceCode
                            // Only the QR path sets googleUserCode, so only that path shows the
                            // card and starts polling. The other path opens the browser and does
                            // not poll here.
                            if (c0.useQrCode) {
                                googleUserCode = c0.userCode
                            } else {
                                // Any exception from reading the URI or starting the activity is
                                // caught by the outer runCatching. googleMessage stays null in
                                // that case.
                                runCatching { c0.verificationUri }.getOrNull()?.let {
                                    runCatching { runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(it))) }.onFailure { throw it } }
                                }
                            }
                        }
                        .onFailure { e ->
                            googleMessage = e.message?.takeIf { it.isNotBlank() } ?: s.googleConnectFail
                        }
                    // runCatching catches failures from googleConnect, so the flag resets after
                    // both success and failure.
                    googleLoading = false
                }
            }, Modifier.fillMaxWidth(), enabled = !googleLoading)

            if (googleUserCode != null) {
                // Google connect card, shown while the request is being polled.
                AxFrameCard {
                    Text(s.googleConnectTitle, color = c.accent, fontWeight = FontWeight.SemiBold)
                    Text(s.googleConnectIntro, color = c.muted, style = MaterialTheme.typography.bodySmall)
                    Text(googleUserCode!!, color = c.navy, fontWeight = FontWeight.Black, fontSize = 22.sp, fontFamily = FontFamily.Monospace)
                    Text(tr(loc, "Open verification page, paste the code, authorize, then wait here.", "打开验证页，粘贴代码授权，然后在此等待。", "Abre la página, pega el código y autoriza."), color = c.muted, style = MaterialTheme.typography.bodySmall)
                    AxSecondaryButton(s.googleConnectEnterElsewhere, {
                        // Clearing the code also cancels the poll loop, because the effect is
                        // keyed on it.
                        googleUserCode = null; googleDeviceCode = ""
                    }, Modifier.fillMaxWidth())
                }
            }
            if (googleMessage != null) Text(googleMessage!!, color = c.danger, style = MaterialTheme.typography.bodySmall)
            Spacer(Modifier.height(24.dp))
        }
    }

    // ── Poll loop: every 5s, calls state.api.googlePoll; on Ready → refresh, onDone; on Expired → show error, stop.
    LaunchedEffect(googleUserCode) {
        // The effect is keyed on googleUserCode, so setting it to null cancels a running loop, and
        // a null key starts no polling. A new code restarts the loop from the beginning.
        val deviceCode = googleUserCode ?: return@LaunchedEffect
        while (true) {
            // The wait comes before each request, so the first poll goes out 5s after the code
            // card appears.
            delay(5000)
            // A thrown call or a null result is treated like Pending and the loop goes on. Only
            // Ready, Expired, a key change or leaving the composition end it.
            val r = runCatching { state.api.googlePoll(deviceCode, googleDeviceCode) }.getOrNull() ?: continue
            // On Ready, refreshSession runs before onDone. On Expired, clearing googleUserCode
            // hides the card as well as ending the loop.
            when (r) {
                is GooglePoll.Ready -> { state.refreshSession(); onDone(); return@LaunchedEffect }
                is GooglePoll.Expired -> { googleMessage = s.googleExpired; googleUserCode = null; return@LaunchedEffect }
                is GooglePoll.Pending -> { /* keep polling */ }
            }
        }
    }
}
