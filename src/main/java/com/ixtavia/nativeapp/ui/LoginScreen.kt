package com.ixtavia.nativeapp.ui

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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.ixtavia.nativeapp.AppState
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Sign-in / register / Google sign-in screen (mode 0 = sign in, 1 = register; the Google
// sign-in request is polled every 5s).
@Composable
fun LoginScreen(state: AppState, onBack: () -> Unit, onDone: () -> Unit) {
    val loc = state.locale
    val s = stringsFor(loc)
    val c = axThemeColors
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // Values kept with rememberSaveable survive configuration changes. Passwords, codes,
    // loading flags and errors use remember, so they reset.
    var mode by rememberSaveable { mutableIntStateOf(0) }   // 0 signin, 1 register
    // Sign-in fields
    val siEmail = rememberSaveable { mutableStateOf("") }
    val siPwd = remember { mutableStateOf("") }
    val siCodeSent = remember { mutableStateOf(false) }
    val siCode = remember { mutableStateOf("") }
    val siLoading = remember { mutableStateOf(false) }
    val siError = remember { mutableStateOf<String?>(null) }
    // Register fields
    val reStep = rememberSaveable { mutableIntStateOf(1) }
    val reName = rememberSaveable { mutableStateOf("") }
    val reNameTouched = rememberSaveable { mutableStateOf(false) }
    val reHandle = rememberSaveable { mutableStateOf("") }
    val reEmail = rememberSaveable { mutableStateOf("") }
    val reGender = rememberSaveable { mutableStateOf("") }
    val reBirthDate = rememberSaveable { mutableStateOf("") }
    val reFold = rememberSaveable { mutableStateOf(true) }
    val rePersonalize = rememberSaveable { mutableStateOf(false) }
    val reSentTo = remember { mutableStateOf<String?>(null) }
    val reCode = remember { mutableStateOf("") }
    val rePwd = remember { mutableStateOf("") }
    val rePwdConfirm = remember { mutableStateOf("") }
    val reLoading = remember { mutableStateOf(false) }
    val reError = remember { mutableStateOf<String?>(null) }
    // The age is recomputed only when the birth date changes.
    val ageValue = remember(reBirthDate.value) { computeAge(reBirthDate.value) }

    // The Google sign-in request: its PKCE verifier, the request id being polled and the code shown.
    val googleVerifier = remember { mutableStateOf("") }
    val googleRequest = remember { mutableStateOf<String?>(null) }
    val googleCode = remember { mutableStateOf("") }
    val googleError = remember { mutableStateOf<String?>(null) }
    val googleLoading = remember { mutableStateOf(false) }

    Column(Modifier.fillMaxSize().background(c.canvas)) {
        AxTopBar(title = if (mode == 0) s.signIn else tr(loc, "Create account", "注册账号", "Crear cuenta"), onBack = onBack, backLabel = s.back)
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp, vertical = 18.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            AxSegmentedRow(
                options = listOf(0 to s.signIn, 1 to tr(loc, "Create account", "注册账号", "Crear cuenta")),
                selected = mode,
                onSelect = { mode = it; siError.value = null; reError.value = null },
            )
            if (mode == 0) {
                // ── Sign-in card.
                AxFrameCard {
                    LoginFormColumn(s, c, siEmail, loc, scope, state, onDone, siError, siPwd, siCodeSent, siCode, siLoading)
                }
            } else {
                // ── Register card.
                AxFrameCard {
                    LoginSignupStepContent(
                        loc, c, reName, reNameTouched, reHandle, reEmail, reGender, ageValue, reFold, rePersonalize, s, scope,
                        state, reStep, reBirthDate, onDone, reError, context, reLoading, reSentTo, reCode, rePwd, rePwdConfirm,
                    )
                }
            }

            // ── Google sign-in.
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                HorizontalDivider(modifier = Modifier.weight(1f), color = c.line)
                Text(tr(loc, "or", "或", "o"), color = c.muted, style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(horizontal = 12.dp))
                HorizontalDivider(modifier = Modifier.weight(1f), color = c.line)
            }
            AxSecondaryButton(s.googleSignIn, {
                // The button stays disabled while googleLoading is true, which prevents
                // overlapping start requests.
                scope.launch { startGoogleLogin(googleLoading, googleError, state, context, loc, googleVerifier, googleRequest, googleCode, s) }
            }, Modifier.fillMaxWidth(), enabled = !googleLoading.value)

            if (googleRequest.value != null) {
                // Google sign-in card, shown while the request is being polled.
                AxFrameCard {
                    GoogleSignInContent(s, c, googleCode, scope, state, onDone, context, loc, googleRequest, googleVerifier, googleError)
                }
            }
            googleError.value?.let { Text(it, color = c.danger, style = MaterialTheme.typography.bodySmall) }
            Spacer(Modifier.height(24.dp))
        }
    }

    // ── Poll loop: every 5s one poll; Ready refreshes and calls onDone, Expired clears the request.
    LaunchedEffect(googleRequest.value) {
        // The effect is keyed on the request, so clearing it cancels a running loop, and a null
        // key starts no polling. A new request restarts the loop from the beginning.
        val request = googleRequest.value ?: return@LaunchedEffect
        while (true) {
            // The wait comes before each request, so the first poll goes out 5s after the code
            // card appears.
            delay(5000)
            pollGoogleLogin(state, request, googleVerifier, onDone, s, googleError, googleRequest)
        }
    }
}
