package com.ixtavia.nativeapp.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.ixtavia.nativeapp.AppState

// Account rows of the settings list, the edit-profile row and the two texts of the
// banked reset dialog.

@Composable
private fun ColumnScope.MainSettingsRows(
    lang: String,
    state: AppState,
    strings: Strings,
    section: MutableState<String>,
    accountId: String?,
    onSignIn: () -> Unit
) {
    // Each row opens its sub-page; account-bound pages ask for sign-in first when no account is set.
    AccountRow(
        icon = AppSymbols.globe,
        title = tr(lang, "Appearance & language", "外观与语言", "Apariencia e idioma"),
        summary = "${when (lang) { "zh" -> "简体中文"; "zh-hant" -> "繁體中文"; "ja" -> "日本語"; "ko" -> "한국어"; "fr" -> "Français"; "de" -> "Deutsch"; "es" -> "Español"; else -> "English" }} · ${when (state.themeMode) { "light" -> strings.light; "dark" -> strings.dark; else -> strings.system }}",
        onClick = { section.value = "appearance" },
    )
    // Dividers go only between rows, so none follows the last row.
    AccountDivider()
    // Signed-out users are sent to sign-in instead of this page; the same check guards the privacy
    // and devices rows.
    AccountRow(
        icon = Icons.Filled.Lock,
        title = tr(lang, "Account & security", "账号与安全", "Cuenta y seguridad"),
        summary = tr(lang, "Email, password, verification badge, appeal", "邮箱、密码、身份认证与申诉", "Correo, contraseña, insignia y apelación"),
        onClick = { if (accountId == null) { onSignIn() } else { section.value = "security" } },
    )
    AccountDivider()
    AccountRow(
        icon = Icons.Filled.Person,
        title = tr(lang, "Privacy & personalization", "隐私与个性化", "Privacidad y personalización"),
        summary = tr(lang, "Search & follow visibility, recommendations, STEM survey", "搜索与关注可见性、推荐及 STEM 问卷", "Visibilidad, recomendaciones y encuesta STEM"),
        onClick = { if (accountId == null) { onSignIn() } else { section.value = "privacy" } },
    )
    AccountDivider()
    // Opens whether or not an account is set, since this row has no accountId check.
    AccountRow(
        icon = AppSymbols.sliders,
        title = tr(lang, "3D view & assistant", "三维视图与助手", "Vista 3D y asistente"),
        summary = tr(lang, "Camera zoom, damping, auto-rotate, gyroscope", "缩放、平滑阻尼、自动旋转与陀螺仪", "Zoom, amortiguación, rotación y giroscopio"),
        onClick = { section.value = "view3d" },
    )
    AccountDivider()
    AccountRow(
        icon = AppSymbols.devices,
        title = tr(lang, "Devices", "登录设备", "Dispositivos"),
        summary = tr(lang, "Active sessions and device names", "查看或退出当前登录会话", "Sesiones activas y dispositivos"),
        onClick = { if (accountId == null) { onSignIn() } else { section.value = "devices" } },
    )
    AccountDivider()
    // Opens without an account, unlike the security, privacy and devices rows.
    AccountRow(
        icon = AppSymbols.sparkles,
        title = tr(lang, "Learning data & AI quotas", "学习数据与 AI 额度", "Datos de aprendizaje y cuotas IA"),
        summary = tr(lang, "Weekly usage, Banked Resets, JSON export & import", "每周用量、储备重置、导入与导出", "Uso semanal, reinicios y exportar/importar"),
        onClick = { section.value = "data" },
    )
    AccountDivider()
    // The version in the summary is a fixed literal, so it has to be edited by hand to stay in
    // step with a release.
    AccountRow(
        icon = Icons.Filled.Info,
        title = tr(lang, "Policies & about", "政策与关于", "Políticas y acerca de"),
        summary = "IxtaVia 0.7.0",
        onClick = { section.value = "policies" },
    )
}

/**
 * This row does no sign-in check of its own; onClick is passed straight through.
 */
@Composable
private fun ColumnScope.EditProfileRow(lang: String, onClick: () -> Unit) {
    AccountRow(icon = Icons.Filled.Person,
        title = tr(lang, "Edit public profile", "编辑公开资料", "Editar perfil público"),
        summary = tr(lang, "Avatar, banner focal point, @handle", "头像裁剪、横幅焦点与 @用户 ID", "Avatar, portada y @usuario"), onClick = onClick)
}

@Composable
private fun BankedResetDialogTitle(lang: String) {
    Text(tr(lang, "Use one Banked Reset?", "使用一次储备重置？", "¿Usar un reinicio acumulado?"))
}

/**
 * The body text says both weekly counters are cleared at once, so it should change together with
 * what confirming the dialog does.
 */
@Composable
private fun BankedResetDialogText(lang: String) {
    Text(tr(lang,
        "Clears this week's assessment-question and Ann teaching counters immediately.",
        "立即清零本周测评题目与 Ann 教学已用额度并重新起算。",
        "Restablece de inmediato los contadores semanales de preguntas y enseñanza de Ann."))
}
