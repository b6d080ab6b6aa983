/*
 * Renders a two-step email-code form in Compose that serves both login and, when isRegister is
 * true, sign-up. Step 1 collects the email, plus a display name, handle, birthday, phone and
 * consent checkboxes when registering, and calls app.api.registerCode; a call that throws nothing
 * moves the screen to step 2. Step 2 takes a six-digit code and checks it with
 * app.api.verifyRegistrationCode. All field values, the current step and one shared error message
 * are remembered state inside LoginScreen, which the nested composables and submit callbacks read
 * and write directly. Failures from either API call show up as text under the fields, and editing
 * most fields clears that text.
 */
package com.ixtavia.nativeapp.ui

import android.app.DatePickerDialog
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.ixtavia.nativeapp.AppState
import java.time.LocalDate
import java.util.Calendar
import kotlinx.coroutines.launch

/**
 * Each visible label is chosen by passing lang to tr along with an English, a Chinese and a
 * Spanish string. isRegister decides both which extra fields appear and whether the terms checkbox
 * must be ticked before any code is requested.
 */
@Composable
fun LoginScreen(
    app: AppState,
    strings: Strings,
    lang: String,
    isRegister: Boolean,
) {
    val colors = axThemeColors
    val scope = rememberCoroutineScope()
    // Only the value 1 shows step1Form; any other value shows step2Form. The field values survive
    // a step change because they are held here rather than inside the step composables.
    var step by remember { mutableIntStateOf(1) }
    var email by remember { mutableStateOf("") }
    var displayName by remember { mutableStateOf("") }
    var handle by remember { mutableStateOf("") }
    // Set once the user edits the handle, so it is no longer derived from the display name.
    var handleEdited by remember { mutableStateOf(false) }
    // Holds either an empty string or the ISO form produced by LocalDate.toString, such as
    // "2000-03-07". Only the date picker and the Clear button change it.
    var birthDate by remember { mutableStateOf("") }
    var phone by remember { mutableStateOf("") }
    var termsAccepted by remember { mutableStateOf(false) }
    var marketingOptIn by remember { mutableStateOf(false) }
    var code by remember { mutableStateOf("") }
    // A single slot shared by both steps. A null value hides the message entirely.
    var error by remember { mutableStateOf<String?>(null) }

    // Sign-up sends no code until the terms are accepted.
    val termsMissing = {
        (isRegister && !termsAccepted).also {
            // Sets error only when the request is blocked, then returns the same Boolean so
            // callers can skip the network call. During login the result is always false.
            if (it) error = tr(lang, "Agree to the Terms of Service and Privacy Policy to continue.",
                "请先同意服务条款和隐私政策。", "Acepta los términos de servicio y la política de privacidad para continuar.")
        }
    }
    // runCatching turns success into null and a failure into the exception's message. An exception
    // whose message is null falls back to strings.genericError. A null result counts as "code
    // sent" and switches to step 2. Either API call runs in the remembered composition scope.
    val onSubmit: () -> Unit = {
        if (!termsMissing()) scope.launch {
            val message = runCatching { app.api.registerCode(displayName, handle, email); null }.getOrElse { it.message ?: strings.genericError }
            if (message == null) step = 2 else error = message
        }
    }
    val onVerify: () -> Unit = {
        scope.launch {
            // Only a failure changes local state here. Success writes nothing to step or error.
            val message = runCatching { app.api.verifyRegistrationCode(email, code); null }.getOrElse { it.message ?: strings.genericError }
            if (message != null) error = message
        }
    }
    val onResend: () -> Unit = {
        if (!termsMissing()) scope.launch {
            // The result is assigned straight to error. A successful resend therefore clears any
            // earlier message, a failure replaces it, and the step stays at 2.
            error = runCatching { app.api.registerCode(displayName, handle, email); null }.getOrElse { it.message ?: strings.genericError }
        }
    }

    @Composable
    fun errorText() {
        // Returns before emitting anything when there is no message, so no empty space is
        // reserved.
        val message = error ?: return
        Text(
            text = message,
            color = colors.error,
            modifier = Modifier.padding(horizontal = 24.dp).fillMaxWidth()
        )
    }

    // Wraps OutlinedTextField with this screen's defaults. The onAny handler sends every IME
    // action, whether Next or Done, to onImeAction, which does nothing unless a caller supplies
    // one.
    @Composable
    fun textField(
        value: String,
        onValue: (String) -> Unit,
        label: @Composable () -> Unit,
        supportingText: (@Composable () -> Unit)? = null,
        singleLine: Boolean = true,
        keyboardType: KeyboardType = KeyboardType.Text,
        imeAction: ImeAction = ImeAction.Next,
        onImeAction: () -> Unit = {},
        transform: VisualTransformation = VisualTransformation.None,
    ) {
        OutlinedTextField(
            value = value,
            onValueChange = onValue,
            singleLine = singleLine,
            label = label,
            supportingText = supportingText,
            visualTransformation = transform,
            keyboardOptions = KeyboardOptions(keyboardType = keyboardType, imeAction = imeAction),
            keyboardActions = KeyboardActions(onAny = { onImeAction() }),
            modifier = Modifier.fillMaxWidth()
        )
    }

    @Composable
    fun step1Form() {
        if (isRegister) {
            textField(
                value = displayName,
                onValue = {
                    displayName = it.take(32)
                    if (!handleEdited) {
                        // Derives the suggestion from the already truncated displayName, not the
                        // raw input. Typing 40 characters therefore suggests from the first 32. It
                        // stops once handleEdited is true.
                        handle = suggestHandle(displayName)
                    }
                    error = null
                },
                label = {
                    Text(
                        tr(lang, "Display name (2–32 chars)", "昵称（2–32 个字符）", "Nombre visible (2–32 caracteres)")
                    )
                }
            )
            // removePrefix drops only one leading "@", so "@@ab" becomes "@ab", and the limit is
            // applied afterwards. Any edit, including clearing the field, sets handleEdited for
            // the rest of this composition, so later display-name changes no longer overwrite the
            // handle.
            textField(
                value = handle,
                onValue = {
                    handle = it.removePrefix("@").take(30)
                    handleEdited = true
                    error = null
                },
                label = {
                    Text(
                        tr(lang, "User ID (@handle)", "用户 ID（@handle）", "ID de usuario (@handle)")
                    )
                },
                supportingText = {
                    Text(
                        tr(
                            lang,
                            "2–30 letters, digits, or _ & ? !",
                            "2–30 位字母、数字或 _ & ? !",
                            "2–30 letras, números o _ & ? !"
                        )
                    )
                }
            )
        }
        // The keyboard action on this field submits the form, even though the key shows the
        // default Next action.
        textField(
            value = email,
            onValue = {
                email = it
                error = null
            },
            label = { Text(strings.email) },
            onImeAction = onSubmit
        )
        if (isRegister) {
            Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                val context = LocalContext.current
                // Being both read-only and disabled means typing cannot change birthDate. The
                // buttons below are the only way to edit it.
                OutlinedTextField(
                    value = birthDate,
                    onValueChange = {},
                    readOnly = true,
                    enabled = false,
                    singleLine = true,
                    label = {
                        Text(
                            tr(lang, "Birthday", "生日", "Cumpleaños")
                        )
                    },
                    modifier = Modifier.fillMaxWidth()
                )
                Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                    // An empty or unparsable birthDate falls back to the date 18 years before
                    // today. DatePickerDialog counts months 0–11 while LocalDate counts 1–12, so
                    // May is passed as 4 and comes back as 4, which is why there is a -1 going in
                    // and a +1 coming out.
                    TextButton(
                        onClick = {
                            // Opens on the stored date, or 18 years back when none parses.
                            val initialDate = LocalDate.now().minusYears(18L)
                            val current = runCatching { LocalDate.parse(birthDate) }.getOrDefault(initialDate)
                            DatePickerDialog(
                                context,
                                { _, year, month, dayOfMonth ->
                                    birthDate = LocalDate.of(year, month + 1, dayOfMonth).toString()
                                },
                                current.year,
                                current.monthValue - 1,
                                current.dayOfMonth
                            ).apply {
                                // The latest selectable day is 13 years before now. Calendar's
                                // set(1900, 0, 1) also uses a zero-based month, so the earliest
                                // selectable day is January 1, 1900.
                                datePicker.maxDate = Calendar.getInstance().apply { add(Calendar.YEAR, -13) }.timeInMillis
                                datePicker.minDate = Calendar.getInstance().apply { set(1900, 0, 1) }.timeInMillis
                            }.show()
                        }
                    ) {
                        Text(
                            text = tr(lang, "Choose", "选择", "Elegir"),
                            color = colors.gold
                        )
                    }
                    // The Clear button appears only once a date has been chosen, and it resets the
                    // field to an empty string.
                    if (birthDate.isNotBlank()) {
                        TextButton(onClick = { birthDate = "" }) {
                            Text(
                                text = tr(lang, "Clear", "清除", "Borrar"),
                                color = colors.muted
                            )
                        }
                    }
                }
            }
            // Phone input is stored as typed, with no filtering or length limit, and it does not
            // clear error.
            textField(
                value = phone,
                onValue = { phone = it },
                label = {
                    Text("${tr(lang, "Phone number", "手机号", "Teléfono")} (${tr(lang, "optional", "可选", "opcional")})")
                }
            )
            Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp), verticalAlignment = Alignment.CenterVertically) {
                // termsAccepted is the flag that termsMissing checks before onSubmit or onResend
                // sends anything.
                Checkbox(
                    checked = termsAccepted,
                    onCheckedChange = { termsAccepted = it }
                )
                Text(
                    text = tr(
                        lang,
                        "I agree to Terms of Service and Privacy Policy",
                        "我同意服务条款和隐私政策",
                        "Acepto los términos de servicio y la política de privacidad"
                    ),
                    modifier = Modifier.weight(1f)
                )
            }
            Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp), verticalAlignment = Alignment.CenterVertically) {
                Checkbox(
                    checked = marketingOptIn,
                    onCheckedChange = { marketingOptIn = it }
                )
                Text(
                    text = tr(
                        lang,
                        "Contact me about offers and product news (optional)",
                        "接收优惠和产品资讯（选填）",
                        "Contactarme sobre ofertas y novedades (opcional)"
                    ),
                    modifier = Modifier.weight(1f)
                )
            }
        }
        errorText()
        // Uses the same onSubmit as the email field's keyboard action, so both routes apply the
        // terms check.
        Button(
            onClick = onSubmit,
            modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp)
        ) {
            Text(strings.send)
        }
        // Jumps to code entry without requesting a code, for a code the user already has. Any
        // error message stays set.
        TextButton(
            onClick = { step = 2 }
        ) {
            Text(strings.emailCode)
        }
    }

    @Composable
    fun step2Form() {
        // Digits are kept before the cut, so pasting "12a34567" yields "123456". The Done action
        // runs the same onVerify as the button.
        textField(
            value = code,
            onValue = {
                code = it.filter { c -> c.isDigit() }.take(6)
                error = null
            },
            keyboardType = KeyboardType.Number,
            imeAction = ImeAction.Done,
            onImeAction = onVerify,
            label = {
                Text(
                    tr(lang, "6-digit code", "6 位验证码", "Código de 6 dígitos")
                )
            }
        )
        errorText()
        Button(
            onClick = onVerify,
            modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp)
        ) {
            Text(strings.signIn)
        }
        Row(modifier = Modifier.padding(horizontal = 20.dp), verticalAlignment = Alignment.CenterVertically) {
            // Going back clears the message but keeps every field, so the step 1 form reappears
            // already filled in.
            TextButton(
                onClick = {
                    step = 1
                    error = null
                }
            ) {
                Text(strings.back, color = colors.muted)
            }
            TextButton(
                onClick = onResend
            ) {
                Text(
                    text = tr(lang, "Resend code", "重新发送", "Reenviar código"),
                    color = colors.gold
                )
            }
        }
    }

    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // Exactly one step form is composed at a time, chosen by the value of step.
        if (step == 1) step1Form() else step2Form()
    }
}
