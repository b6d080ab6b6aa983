/*
 * Provides the form pieces for account screens: a masked password field, a numeric code field,
 * their labels, a cancel button and the account-deletion confirmation step. Both fields are
 * controlled. They pass cleaned text to onChange and display whatever value the caller passes
 * back. confirmAccountDeletion reads the code state and hands it to the caller's request function.
 */
package com.ixtavia.nativeapp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import org.json.JSONObject

// Hides the confirmation dialog and sends the entered code to the account deletion endpoint.
internal fun confirmAccountDeletion(
    confirmVisible: MutableState<Boolean>,
    code: MutableState<String>,
    request: (String, JSONObject, String, Boolean) -> Unit
) {
    confirmVisible.value = false
    // The code is sent as a JSON string under "code", not as a number, so leading zeros such as in
    // 012345 are kept.
    val body = JSONObject().put("code", code.value)
    request("/api/account/delete", body, "", true)
}

@Composable
internal fun RowScope.DeleteLabel(
    languageOption: String,
    colors: IxtaViaSurfaceColors
) {
    Text(
        text = tr(languageOption, "Delete permanently", "永久注销", "Eliminar"),
        color = colors.danger
    )
}

@Composable
private fun CancelButton(
    target: MutableState<Boolean>,
    strings: Strings
) {
    // Keyed on target, so the same lambda is reused across recompositions until a different state
    // object is passed.
    val hide = remember(target) { { target.value = false } }
    TextButton(onClick = hide) {
        CancelLabel(strings)
    }
}

@Composable
private fun RowScope.CancelLabel(strings: Strings) {
    Text(text = strings.cancel)
}

@Composable
internal fun PasswordField(
    label: String,
    value: String,
    enabled: Boolean,
    onChange: (String) -> Unit
) {
    OutlinedTextField(
        value = value,
        onValueChange = { next -> onChange(next.take(128)) },
        modifier = Modifier.fillMaxWidth(),
        enabled = enabled,
        label = {
            PasswordLabel(label)
        },
        visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
        singleLine = true,
        shape = RoundedCornerShape(12.dp),
    )
}

@Composable
private fun PasswordLabel(label: String) {
    Text(text = label)
}

@Composable
internal fun CodeField(
    value: String,
    enabled: Boolean,
    languageOption: String,
    onChange: (String) -> Unit
) {
    OutlinedTextField(
        value = value,
        onValueChange = { raw ->
            onChange(raw.filter { it.isDigit() }.take(6))
        },
        modifier = Modifier.fillMaxWidth(),
        enabled = enabled,
        label = {
            CodeLabel(languageOption)
        },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        singleLine = true,
        shape = RoundedCornerShape(12.dp),
    )
}

@Composable
private fun CodeLabel(languageOption: String) {
    Text(
        text = tr(languageOption, "6-digit code", "6 位验证码", "Código de 6 dígitos")
    )
}
