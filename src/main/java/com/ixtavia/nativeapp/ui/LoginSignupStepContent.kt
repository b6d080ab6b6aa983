/*
 * Renders the three-step sign-up flow inside the caller's Column, using only state holders that
 * the caller owns, so the step, field values, loading flag and error message all outlive
 * recomposition and carry across steps. The step counter picks which branch draws. Step 1 collects
 * identity data and sends a code through session.api.registerCode. Step 2 checks the six-digit
 * code through verifyRegistrationCode. Step 3 collects a password and passes every holder to
 * submitRegisterAccount. The send and verify actions set loading, clear errorMessage and run in
 * the given scope; on success they advance the step, and on failure they write the exception
 * message or a fallback into errorMessage, which shows under the current step's fields.
 */
package com.ixtavia.nativeapp.ui

import android.app.DatePickerDialog
import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.ixtavia.nativeapp.AppState
import java.util.Calendar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Sign-up card content: a step indicator followed by the identity, email
// verification or password step.
@Composable
internal fun ColumnScope.LoginSignupStepContent(
    lang: String,
    colors: IxtaViaSurfaceColors,
    displayName: MutableState<String>,
    displayNameTouched: MutableState<Boolean>,
    username: MutableState<String>,
    email: MutableState<String>,
    gender: MutableState<String>,
    age: Int?,
    foldEarlierGrades: MutableState<Boolean>,
    personalizedRecommendations: MutableState<Boolean>,
    strings: Strings,
    scope: CoroutineScope,
    session: AppState,
    step: MutableIntState,
    birthDate: MutableState<String>,
    onDone: () -> Unit,
    errorMessage: MutableState<String?>,
    context: Context,
    loading: MutableState<Boolean>,
    sentToEmail: MutableState<String?>,
    verifyCode: MutableState<String>,
    password: MutableState<String>,
    passwordConfirm: MutableState<String>,
) {
    // The indicator reads step.intValue directly, so step 2 shows "STEP 2 OF 3". tr receives lang
    // with the English, Chinese and Spanish wording of each label.
    AxKicker(
        tr(
            lang,
            "STEP ${step.intValue} OF 3",
            "第 ${step.intValue} / 3 步",
            "PASO ${step.intValue} DE 3",
        ),
    )
    Spacer(Modifier.height(12.dp))
    // Only 1, 2 and 3 draw content. Any other value falls to the empty else branch and leaves just
    // the indicator and spacer.
    when (step.intValue) {
                1 -> {
                    // Step 1: identity, birth date and gender.
                    Text(tr(lang, "Your identity", "填写基本信息", "Tu identidad"), style = MaterialTheme.typography.headlineSmall, color = colors.ink)
                    Spacer(Modifier.height(12.dp))
                    // drafted is computed before displayName is overwritten. This order matters:
                    // if displayName were read after the assignment, the username would be
                    // compared with the new nickname's suggestion and would never match the old
                    // draft.
                    OutlinedTextField(
                        value = displayName.value,
                        onValueChange = { value ->
                            val drafted = username.value.isBlank() || username.value == suggestHandle(displayName.value)
                            displayName.value = value
                            displayNameTouched.value = true
                            if (drafted) {
                                // The username is drafted from the nickname while it is blank or
                                // still the previous draft. Once the user types a username, later
                                // nickname edits leave it alone. Clearing the username turns
                                // drafting back on.
                                username.value = suggestHandle(value)
                            }
                            errorMessage.value = null
                        },
                        label = { Text(tr(lang, "Nickname", "昵称", "Nombre")) },
                        modifier = Modifier.fillMaxWidth(),
                        singleLine = true,
                        shape = RoundedCornerShape(12.dp),
                    )
                    Spacer(Modifier.height(10.dp))
                    // Whitespace is removed on every change, so a pasted "my name" becomes
                    // "myname". The "@" prefix is only drawn beside the field and is not part of
                    // the stored value. Editing this field also sets displayNameTouched and clears
                    // any shown error.
                    OutlinedTextField(
                        value = username.value,
                        onValueChange = {
                            username.value = it.filterNot { ch -> ch.isWhitespace() }
                            displayNameTouched.value = true
                            errorMessage.value = null
                        },
                        label = { Text(tr(lang, "Username", "账号名", "Nombre de usuario")) },
                        prefix = { Text("@") },
                        supportingText = {
                            Text(
                                tr(
                                    lang,
                                    "2–30 characters: letters, digits, _ & ? !",
                                    "2–30 个字符：字母、数字、_ & ? !",
                                    "2–30 caracteres: letras, números, _ & ? !",
                                ),
                            )
                        },
                        modifier = Modifier.fillMaxWidth(),
                        singleLine = true,
                        shape = RoundedCornerShape(12.dp),
                    )
                    Spacer(Modifier.height(10.dp))
                    // The email is only stored here. Its check happens in identityValid, which
                    // requires just an '@' after trimming.
                    OutlinedTextField(
                        value = email.value,
                        onValueChange = { email.value = it; errorMessage.value = null },
                        label = { Text(strings.email) },
                        modifier = Modifier.fillMaxWidth(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                        singleLine = true,
                        shape = RoundedCornerShape(12.dp),
                    )
                    Spacer(Modifier.height(12.dp))
                    // The left column takes all spare width through weight(1f), which pushes the
                    // Edit and Clear buttons to the right edge.
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Column(modifier = Modifier.weight(1f)) {
                            Text(
                                tr(lang, "Date of birth (optional, 13+)", "出生日期（选填，满 13 岁）", "Fecha de nacimiento (opcional, 13+)"),
                                style = MaterialTheme.typography.titleSmall,
                                color = colors.ink,
                            )
                            // A blank birthDate shows the localized "Not specified" text instead
                            // of an empty line.
                            MetaText(
                                birthDate.value.ifBlank { tr(lang, "Not specified", "未填写", "Sin especificar") },
                            )
                        }
                        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                            // The stored date is split on '-' and any non-numeric pieces are
                            // dropped. Missing pieces default to year 2008, month 1 and day 1. The
                            // month is reduced by one because Calendar months are zero-based, so
                            // "2010-03-05" becomes cal.set(2010, 2, 5) and the picker opens on 5
                            // March 2010.
                            TextButton(
                                onClick = {
                                    val cal = Calendar.getInstance()
                                    val initial = birthDate.value.split("-").mapNotNull { it.toIntOrNull() }
                                    val y = initial.getOrNull(0) ?: 2008
                                    val m = (initial.getOrNull(1) ?: 1) - 1
                                    val d = initial.getOrNull(2) ?: 1
                                    cal.set(y, m, d)
                                    DatePickerDialog(
                                        context,
                                        { _, year, month, dom ->
                                            val monthStr = (month + 1).toString().padStart(2, '0')
                                            // The picker also reports a zero-based month, so one
                                            // is added back, and month and day are padded to two
                                            // digits. For example, year 2009, month 0 and day 7
                                            // are stored as "2009-01-07", the same format the Edit
                                            // button parses.
                                            val domStr = dom.toString().padStart(2, '0')
                                            // maxDate on the picker is set to the current time, so
                                            // any date written here is today or earlier.
                                            birthDate.value = "$year-$monthStr-$domStr"
                                        },
                                        cal.get(Calendar.YEAR),
                                        cal.get(Calendar.MONTH),
                                        cal.get(Calendar.DAY_OF_MONTH),
                                    ).apply { datePicker.maxDate = System.currentTimeMillis() }.show()
                                },
                            ) {
                                Text(tr(lang, "Edit", "编辑", "Editar"))
                            }
                            // Clear only appears once a date is set. Clearing it satisfies the
                            // birth-date clause of identityValid again, whatever age is.
                            if (birthDate.value.isNotBlank()) {
                                TextButton(onClick = { birthDate.value = "" }) {
                                    Text(tr(lang, "Clear", "清除", "Borrar"))
                                }
                            }
                        }
                    }
                    // The selector receives the current gender and a callback that writes the
                    // chosen value back into the shared holder.
                    GenderSelectorRow(
                        lang,
                        gender.value,
                        { gender.value = it },
                    )
                    // age arrives from the caller already computed. When it is null or below 13,
                    // neither switch appears. The toggle holders are not reset here, so a value
                    // chosen under one age band stays stored if the birth date changes.
                    if (age != null) {
                        // Teens can fold earlier-grade lessons; adults can opt into
                        // personalized recommendations.
                        if (age in 13..17) {
                            HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp), color = colors.line)
                            AccountSwitch(
                                title = tr(
                                    lang,
                                    "Fold earlier-grade lessons",
                                    "折叠较早年龄段的课程",
                                    "Plegar lecciones de cursos anteriores",
                                ),
                                subtitle = tr(
                                    lang,
                                    "You can expand them anytime in the catalog.",
                                    "仍可在目录中随时展开。",
                                    "Puedes desplegarlas cuando quieras.",
                                ),
                                checked = foldEarlierGrades.value,
                                onCheckedChange = { foldEarlierGrades.value = it },
                            )
                        } else if (age >= 18) {
                            HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp), color = colors.line)
                            AccountSwitch(
                                title = tr(
                                    lang,
                                    "Enable personalized recommendations",
                                    "开启个性化学习与论坛推荐",
                                    "Activar recomendaciones personalizadas",
                                ),
                                subtitle = tr(
                                    lang,
                                    "Uses recent reading activity; can be turned off anytime.",
                                    "使用最近学习行为，可随时在设置中关闭。",
                                    "Se puede desactivar en Ajustes cuando quieras.",
                                ),
                                checked = personalizedRecommendations.value,
                                onCheckedChange = { personalizedRecommendations.value = it },
                            )
                        }
                    }

                    // The error sits between the fields and the button. Every field edit above
                    // sets errorMessage to null, so the message disappears on the next keystroke.
                    errorMessage.value?.let { message ->
                        Spacer(Modifier.height(8.dp))
                        Text(message, color = colors.danger, style = MaterialTheme.typography.bodySmall)
                    }

                    Spacer(Modifier.height(16.dp))
                    // All four clauses must hold. The trimmed nickname must be 2 to 32 characters.
                    // The trimmed username, with one leading '@' removed, must be 2 to 30 of
                    // letters, digits, _, &, ? or !, so "ab" passes while "a" and "ana.b" fail.
                    // The email must contain '@'. A birth date must be blank or give an age of at
                    // least 13; a null age with a date set counts as -1 and fails.
                    val identityValid =
                        displayName.value.trim().length in 2..32 &&
                            username.value.trim().removePrefix("@").matches(Regex("^[A-Za-z0-9_&?!]{2,30}$")) &&
                            email.value.trim().contains('@') &&
                            (birthDate.value.isBlank() || ((age ?: -1) >= 13))
                    // The label switches to strings.loading while a request runs. The button is
                    // disabled while loading or while identityValid is false, which blocks a
                    // second send during a request.
                    AxPrimaryButton(
                        text = when {
                            loading.value -> strings.loading
                            else -> tr(lang, "Send verification code", "发送邮箱验证码", "Enviar código de verificación")
                        },
                        onClick = {
                            loading.value = true
                            errorMessage.value = null
                            val capturedEmail = email.value.trim()
                            scope.launch {
                                // runCatching turns any exception thrown by the call into the
                                // onFailure path, so a network error becomes an on-screen message
                                // rather than a crash of the launched coroutine.
                                runCatching {
                                    // The email was trimmed and captured before launch.
                                    // displayName and username are read as they stand when the
                                    // coroutine runs.
                                    session.api.registerCode(displayName.value, username.value, capturedEmail)
                                }.onSuccess {
                                    // sentToEmail records the captured, trimmed address, which is
                                    // the one step 2 names in its instruction.
                                    sentToEmail.value = capturedEmail
                                    loading.value = false
                                    // Loading is cleared before the step changes, so step 2 first
                                    // draws with its buttons enabled.
                                    step.intValue = 2
                                }.onFailure { localError ->
                                    loading.value = false
                                    // A null or blank exception message falls back to the
                                    // localized "could not send" text, so the user always sees
                                    // some explanation.
                                    errorMessage.value =
                                        localError.message?.takeIf { it.isNotBlank() }
                                            ?: tr(
                                                lang,
                                                "Could not send a verification code to that address.",
                                                "暂时无法发送到该邮箱的验证码。",
                                                "No fue posible enviar el código a ese correo.",
                                            )
                                }
                            }
                        },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = loading.value.not() && identityValid,
                    )
                }
                // Values typed in step 1 stay in their holders, so Back returns to filled fields.
                2 -> {
                    // Step 2: email verification. Back and Resend let the user
                    // fix a typo or request a new code.
                    Text(
                        tr(lang, "Verify your email", "验证邮箱", "Verifica tu correo"),
                        style = MaterialTheme.typography.headlineSmall,
                        color = colors.ink,
                    )
                    Spacer(Modifier.height(6.dp))
                    // The instruction names the address the code was sent to, or the typed one
                    // while none is stored.
                    val sentTo = sentToEmail.value ?: email.value.trim()
                    // tr again receives all three language variants, each with the chosen address
                    // inserted.
                    Text(
                        tr(
                            lang,
                            "Enter the 6-digit code sent to $sentTo.",
                            "请输入发送至 $sentTo 的 6 位验证码。",
                            "Introduce el código enviado a $sentTo.",
                        ),
                        style = MaterialTheme.typography.bodySmall,
                        color = colors.inkSecondary,
                    )
                    Spacer(Modifier.height(14.dp))
                    // Only digits are kept and input is cut to six characters, so a pasted "12
                    // 34-567" becomes "123456".
                    OutlinedTextField(
                        value = verifyCode.value,
                        onValueChange = {
                            verifyCode.value = it.filter { ch -> ch.isDigit() }.take(6)
                            errorMessage.value = null
                        },
                        label = { Text(tr(lang, "Verification code", "验证码", "Código de verificación")) },
                        modifier = Modifier.fillMaxWidth(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        singleLine = true,
                        shape = RoundedCornerShape(12.dp),
                    )
                    // The error appears under the code field and is cleared by the next edit to
                    // the code.
                    errorMessage.value?.let { message ->
                        Spacer(Modifier.height(8.dp))
                        Text(message, color = colors.danger, style = MaterialTheme.typography.bodySmall)
                    }
                    Spacer(Modifier.height(16.dp))
                    // The button is enabled only at exactly six digits and while no request is
                    // running. The trimmed email field and the code are captured before launch, so
                    // edits made during the request do not change what is checked.
                    AxPrimaryButton(
                        text = when {
                            loading.value -> strings.loading
                            else -> tr(lang, "Verify code", "验证并继续", "Verificar código")
                        },
                        onClick = {
                            loading.value = true
                            errorMessage.value = null
                            val capturedEmail = email.value.trim()
                            val capturedCode = verifyCode.value.trim()
                            scope.launch {
                                runCatching {
                                    // Verification is keyed by the trimmed email field, not by
                                    // sentToEmail.
                                    session.api.verifyRegistrationCode(capturedEmail, capturedCode)
                                }.onSuccess {
                                    loading.value = false
                                    // verifyCode is not cleared on success. It stays in its holder
                                    // and is later passed to submitRegisterAccount along with the
                                    // other fields.
                                    step.intValue = 3
                                }.onFailure { localError ->
                                    loading.value = false
                                    // Unlike step 1, a blank or missing exception message here
                                    // falls back to strings.genericError.
                                    errorMessage.value =
                                        localError.message?.takeIf { it.isNotBlank() }
                                            ?: strings.genericError
                                }
                            }
                        },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = loading.value.not() && verifyCode.value.length == 6,
                    )
                    Spacer(Modifier.height(8.dp))
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Back only clears the error and returns to step 1. The code and all step
                        // 1 fields keep their values. It is disabled during a request so the step
                        // cannot change under a running call.
                        TextButton(
                            onClick = {
                                errorMessage.value = null
                                step.intValue = 1
                            },
                            enabled = loading.value.not(),
                        ) {
                            Text(strings.back)
                        }
                        // Resend repeats registerCode with the current field values and the
                        // trimmed email. On success it only clears loading: the step stays at 2,
                        // verifyCode is kept and sentToEmail is not rewritten.
                        TextButton(
                            onClick = {
                                loading.value = true
                                errorMessage.value = null
                                val capturedEmail = email.value.trim()
                                scope.launch {
                                    runCatching {
                                        session.api.registerCode(displayName.value, username.value, capturedEmail)
                                    }.onSuccess {
                                        loading.value = false
                                    }.onFailure { localError ->
                                        loading.value = false
                                        errorMessage.value =
                                            localError.message?.takeIf { it.isNotBlank() }
                                                ?: strings.genericError
                                    }
                                }
                            },
                            enabled = loading.value.not(),
                        ) {
                            // While the resend runs, loading also disables Back and the verify
                            // button, because all three read the same flag.
                            Text(tr(lang, "Resend code", "重新发送", "Reenviar"))
                        }
                    }
                }
                // This step is reached only after verifyRegistrationCode succeeds in step 2, or by
                // Back from nowhere else, since no branch sets the step to 3 otherwise.
                3 -> {
                    // Step 3: choose the account password.
                    Text(
                        tr(lang, "Choose a password", "设置登录密码", "Elige una contraseña"),
                        style = MaterialTheme.typography.headlineSmall,
                        color = colors.ink,
                    )
                    Spacer(Modifier.height(6.dp))
                    Text(
                        tr(
                            lang,
                            "Use 8–128 characters. Your private-message key will also be sealed automatically for your account.",
                            "请输入 8–128 个字符。系统将同时为你的账号自动配置端到端加密私信密钥。",
                            "Usa entre 8 y 128 caracteres. Tu clave de mensajes cifrados se configurará automáticamente.",
                        ),
                        style = MaterialTheme.typography.bodySmall,
                        color = colors.inkSecondary,
                    )
                    Spacer(Modifier.height(14.dp))
                    // Both password fields are masked through PasswordVisualTransformation and
                    // clear any shown error on each edit.
                    OutlinedTextField(
                        value = password.value,
                        onValueChange = { password.value = it; errorMessage.value = null },
                        label = { Text(tr(lang, "Password", "密码", "Contraseña")) },
                        modifier = Modifier.fillMaxWidth(),
                        visualTransformation = PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                        singleLine = true,
                        shape = RoundedCornerShape(12.dp),
                    )
                    Spacer(Modifier.height(10.dp))
                    OutlinedTextField(
                        value = passwordConfirm.value,
                        onValueChange = { passwordConfirm.value = it; errorMessage.value = null },
                        label = { Text(tr(lang, "Confirm password", "确认密码", "Confirmar contraseña")) },
                        modifier = Modifier.fillMaxWidth(),
                        visualTransformation = PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                        singleLine = true,
                        shape = RoundedCornerShape(12.dp),
                    )
                    // The error here can come from submitRegisterAccount, which receives
                    // errorMessage as a holder.
                    errorMessage.value?.let { message ->
                        Spacer(Modifier.height(8.dp))
                        Text(message, color = colors.danger, style = MaterialTheme.typography.bodySmall)
                    }
                    Spacer(Modifier.height(16.dp))
                    // The button is enabled only when the password is 8 to 128 characters long,
                    // counted as Kotlin string length, and exactly matches the confirmation, so a
                    // 7-character password or a one-letter mismatch keeps it disabled. This
                    // onClick does not set loading or errorMessage itself; it passes those
                    // holders, with every field holder, the session, onDone and strings, to
                    // submitRegisterAccount.
                    AxPrimaryButton(
                        text = when {
                            loading.value -> strings.loading
                            else -> tr(lang, "Create account", "完成注册", "Crear cuenta")
                        },
                        onClick = {
                            scope.launch {
                                submitRegisterAccount(
                                    age, loading, errorMessage, displayName, username, email, verifyCode, password,
                                    foldEarlierGrades, personalizedRecommendations, birthDate, gender, session, onDone, strings,
                                )
                            }
                        },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = loading.value.not() && password.value.length in 8..128 && password.value == passwordConfirm.value,
                    )
                    // A small gap separates the Back button from the primary action.
                    Spacer(Modifier.height(6.dp))
                    // Back returns to step 2 with its code still filled in, so the verify button
                    // is enabled again straight away. It is disabled while loading.
                    TextButton(
                        onClick = {
                            errorMessage.value = null
                            step.intValue = 2
                        },
                        enabled = loading.value.not(),
                    ) {
                        Text(strings.back)
                    }
                }
                else -> {}
            }
}
