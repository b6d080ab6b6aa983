/*
 * Builds an account-security card body inside a caller's Column, plus a helper that gates edits to
 * an email draft. The composable reads the user's email and Google link from AppState and the
 * verification flag from profileState, so it recomposes when either changes. The helper writes the
 * draft only while isOpen is false.
 */
package com.ixtavia.nativeapp.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ixtavia.nativeapp.AppState
import com.ixtavia.nativeapp.data.AccountProfile

// Card content: the account email with its verification badge, and the Google sign-in note.
@Composable
fun ColumnScope.AccountSecurityContent(
    state: AppState,
    language: String,
    colors: IxtaViaSurfaceColors,
    profileState: MutableState<AccountProfile?>,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the text column all width left after the badge, so a long email wraps
        // instead of pushing the badge out of the row.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                tr(language, "Account email", "绑定邮箱", "Correo de la cuenta"),
                color = colors.muted,
                style = MaterialTheme.typography.labelSmall,
            )
            Spacer(Modifier.height(4.dp))
            // A null user shows an empty string rather than failing.
            SelectableBody(state.user?.email ?: "", style = MaterialTheme.typography.titleMedium)
        }
        // While profileState holds null no badge is drawn, leaving the email column alone in the
        // row.
        profileState.value?.let { p ->
            if (p.emailVerified) {
                AxPillBadge(tr(language, "Verified", "已验证", "Verificado"), AxPillTone.Ok)
            } else {
                AxPillBadge(tr(language, "Unverified", "未验证", "Sin verificar"), AxPillTone.Gold)
            }
        }
    }
    // The comparison with true is needed because a null user makes hasGoogle null, which hides the
    // note.
    if (state.user?.hasGoogle == true) {
        Spacer(Modifier.height(6.dp))
        MetaText(tr(language,
            "Google sign-in is linked to this account.",
            "此账号已关联 Google 登录。",
            "Inicio de sesión con Google vinculado."))
    }
}

// 未在进行中时才接受邮箱草稿的编辑，并清空另外两项关联状态。
fun onEmailEdited(
    isOpen: MutableState<Boolean>,
    emailDraft: MutableState<String>,
    secondDraft: MutableState<String?>,
    thirdDraft: MutableState<String?>,
    it: String,
) {
    // When isOpen is true the edit is dropped entirely; otherwise every accepted edit, even one
    // leaving the text unchanged, resets both other drafts to null.
    if (!isOpen.value) {
        emailDraft.value = it
        secondDraft.value = null
        thirdDraft.value = null
    }
}
