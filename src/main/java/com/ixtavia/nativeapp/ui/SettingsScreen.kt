/*
 * Builds the settings screen. One string state picks which section the scrolling column shows, and
 * "root" is the main list of rows. A row writes a section name into that state. A LaunchedEffect
 * keyed on that state does one of two things: for three names it resets to root and calls the
 * caller's navigation callback, and for privacy or data it loads values from the account API.
 * Per-account values, the busy flag and the messages are remembered under the signed-in id.
 * Account writes go through changeAccountSetting, which runs one request at a time and applies
 * results only while the same account is still signed in. Destructive or quota-spending actions
 * first open an AlertDialog, driven by a state flag or a pending id.
 */
package com.ixtavia.nativeapp.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ixtavia.nativeapp.AppState
import com.ixtavia.nativeapp.data.LessonPreferences
import com.ixtavia.nativeapp.data.localePathPrefix
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.ui.Alignment
import java.text.DateFormat
import java.util.Date
import java.util.Locale
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.material3.TextButton
import kotlinx.coroutines.launch
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.runtime.mutableStateOf
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.sp
import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Person
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext

// Sends the email subscription choice to the account and mirrors it locally once the change is accepted.
private fun changeEmailSubscription(
    emailSubscribed: MutableState<Boolean?>,
    accountId: String?,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    model: AppState,
    subscribed: Boolean,
) {
    // Sends a POST with a body like {"subscribed": true}. The local flag is set only through the
    // onSuccess callback, so it changes after the request succeeds and only if the same account is
    // still signed in. On failure the switch keeps its previous value and the error text is set
    // instead. Nothing runs at all when accountId is null or busy is already true.
    changeAccountSetting(
        accountId,
        scope,
        busy,
        error,
        model,
        "/api/account/email-subscription",
        "POST",
        JSONObject().put("subscribed", subscribed),
    ) { emailSubscribed.value = subscribed }
}

// STEM profile survey card: saved result count and a button that opens the survey page.
@Composable
private fun ColumnScope.StemProfileSurveyCard(
    language: String,
    colors: IxtaViaSurfaceColors,
    context: Context,
    savedSurveys: MutableIntState,
) {
    Text(
        tr(language, "STEM Profile Survey", "STEM 学习画像问卷", "Encuesta de perfil STEM"),
        color = colors.ink,
        style = MaterialTheme.typography.titleMedium,
    )
    Spacer(Modifier.height(4.dp))
    // With 3 saved results the English text reads "3 saved survey result(s) on your account.".
    // With 0, each language falls back to its introductory sentence instead. The count is read
    // from savedSurveys on every composition, so a change to its intValue recomposes this text.
    val surveySummary = tr(language,
            if (savedSurveys.intValue > 0) "${savedSurveys.intValue}" + " saved survey result(s) on your account." else "Explore your quantitative reasoning and study preferences.",
            if (savedSurveys.intValue > 0) "当前账号已保存 " + savedSurveys.intValue + " 份问卷记录。" else "评估你的数理推理与跨学科学习偏好。",
            if (savedSurveys.intValue > 0) "" + savedSurveys.intValue + " resultado(s) guardado(s) en tu cuenta." else "Explora tu perfil de razonamiento y estudio STEM.")
    Text(surveySummary, color = colors.muted, style = MaterialTheme.typography.bodySmall)
    Spacer(Modifier.height(12.dp))
    val openSurveyLabel = tr(language, "Open STEM Survey", "打开问卷", "Abrir encuesta STEM")
    // Remembered so the button receives the same lambda across recompositions until the language,
    // the scope receiver or the context changes. The survey address is built at click time, using
    // the prefix that localePathPrefix returns for the current language.
    val openSurvey = remember(language, this, context) {
        {
            val surveyUrl = "https://learning.example${localePathPrefix(language)}/stem-profile-survey"
            // A failed start, for example when no installed app handles the view intent, is
            // swallowed, so the click does nothing instead of crashing. The trailing Unit makes
            // the lambda return Unit rather than the Result.
            runCatching {
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(surveyUrl)))
            }
            Unit
        }
    }
    AxSecondaryButton(openSurveyLabel, openSurvey)
}

/**
 * Shows four 0.25x to 3x sliders for the 3D camera, and each one writes a single field of the
 * lesson preferences through chooseLessonPreferences. Each change callback copies the preferences
 * it was created with. It is remembered against model and preferences, so a new callback holding
 * the current values replaces it whenever the preferences object changes. Without that key, a drag
 * would copy stale values and undo changes made on the other sliders.
 */
@Composable
private fun CameraPreferenceSliders(
    language: String,
    preferences: LessonPreferences,
    model: AppState,
    colors: IxtaViaSurfaceColors,
) {
    // Example: with zoom 1.0 and moveSpeed 2.0, dragging zoom to 1.5 sends a copy with zoom 1.5
    // and moveSpeed still 2.0.
    PreferenceSlider(
        tr(language, "Camera zoom", "镜头缩放", "Zoom de cámara"),
        preferences.zoom,
        remember(model, preferences) { { value -> model.chooseLessonPreferences(preferences.copy(zoom = value)) } },
    )
    HorizontalDivider(color = colors.line)
    PreferenceSlider(
        tr(language, "Movement speed", "移动速度", "Velocidad de movimiento"),
        preferences.moveSpeed,
        remember(model, preferences) { { value -> model.chooseLessonPreferences(preferences.copy(moveSpeed = value)) } },
    )
    HorizontalDivider(color = colors.line)
    PreferenceSlider(
        tr(language, "Horizontal sensitivity", "水平灵敏度", "Sensibilidad horizontal"),
        preferences.turnX,
        remember(model, preferences) { { value -> model.chooseLessonPreferences(preferences.copy(turnX = value)) } },
    )
    HorizontalDivider(color = colors.line)
    PreferenceSlider(
        tr(language, "Vertical sensitivity", "垂直灵敏度", "Sensibilidad vertical"),
        preferences.turnY,
        remember(model, preferences) { { value -> model.chooseLessonPreferences(preferences.copy(turnY = value)) } },
    )
}

/**
 * Settings: the root rows open their sections in place; the security, devices and policies
 * sections are screens of their own, opened through the callbacks.
 */
@Composable
fun SettingsScreen(
    state: AppState,
    onBack: () -> Unit,
    onSignIn: () -> Unit,
    onOpenSecurity: () -> Unit,
    onOpenDevices: () -> Unit,
    onOpenPolicies: () -> Unit,
    onEditProfile: () -> Unit,
    onOpenTracking: () -> Unit,
) {
    val lang = state.locale
    val strings = stringsFor(lang)
    val colors = axThemeColors
    val context = LocalContext.current
    // This scope is tied to the composable, so coroutines launched here are cancelled when the
    // screen leaves composition. That covers account writes, exports, imports, resets, locale
    // changes and sign-out.
    val scope = rememberCoroutineScope()
    // Null when nobody is signed in. The effect, the reset dialog and changeAccountSetting all
    // skip their account work in that case.
    val userId = state.user?.id
    // The open section is remembered without a key, so switching accounts keeps the same section.
    // "root" is the main list, and the names set by MainSettingsRows select the other branches
    // below.
    val section = remember { createScreenState() }
    // Keyed on the account, so one account's values and messages never show under another.
    val busy = remember(userId) { mutableStateOf(false) }
    val notice = remember(userId) { mutableStateOf<String?>(null) }
    val error = remember(userId) { mutableStateOf<String?>(null) }
    val following = remember(userId) { mutableStateOf(true) }
    val followers = remember(userId) { mutableStateOf(true) }
    val followsLoaded = remember(userId) { mutableStateOf(false) }
    val emailSubscribed = remember(userId) { mutableStateOf<Boolean?>(null) }
    val savedSurveys = remember(userId) { mutableIntStateOf(0) }
    val trackingState = remember(userId) { mutableStateOf<JSONObject?>(null) }
    // True only while the data section's tracking-state request runs. QuotaContent uses it to show
    // the loading text, rather than the unavailable text, while the payload is still null.
    val quotaLoading = remember(userId) { mutableStateOf(false) }
    // Holds the id of the banked reset the user picked. A non-null value is what opens the reset
    // confirmation dialog further down.
    val pendingResetId = remember(userId) { mutableStateOf<String?>(null) }
    // These three are not keyed on the account. The pending notification user is compared with the
    // signed-in id when the permission result arrives, and the two dialog flags only decide
    // whether a dialog shows.
    val pendingNotificationUser = remember { mutableStateOf<String?>(null) }
    val showClearHistoryConfirm = remember { mutableStateOf(false) }
    val showSignOutConfirm = remember { mutableStateOf(false) }
    // The permission result goes to onNotificationsToggled. The launchers are registered at the
    // top level on every composition, as rememberLauncherForActivityResult requires, and are
    // handed down to the sections that start them.
    val notificationLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        onNotificationsToggled(state, lang, pendingNotificationUser, notice, granted)
    }
    // CreateDocument with the JSON mime type returns the Uri of the file the user created, or null
    // when the picker is cancelled. onExportDocumentCreated ignores both null and non-content
    // Uris.
    val exportLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/json")) { uri ->
        onExportDocumentCreated(scope, state, context, lang, notice, strings, error, uri)
    }
    // OpenDocument returns the picked file's Uri, or null on cancel. The import receives the
    // account id as it was at composition, which may be null.
    val importLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        onImportDocumentOpened(scope, busy, error, notice, userId, state, context, lang, strings, uri)
    }
    // Runs again whenever the section changes or a different account signs in, cancelling the
    // previous run. For security, devices and policies, the section is set back to root first. The
    // rerun this triggers sees "root" and matches no branch, while the caller's callback opens the
    // separate screen.
    LaunchedEffect(section.value, userId) {
        when (currentScreen(section)) {
            // These sections are screens of their own; settings is back at its root on return.
            "security" -> { returnToRootForSecurity(section); onOpenSecurity() }
            "devices" -> { returnToRootForDevices(section); onOpenDevices() }
            "policies" -> { returnToRootForPolicies(section); onOpenPolicies() }
            // The follow lists' visibility and the subscription are read from the account.
            "privacy" -> if (userId != null) runCatching {
                // viewerFollows supplies both follow-list flags, and followsLoaded unlocks the two
                // follow switches. If either request throws, the error text is set. When only the
                // subscription request fails, the follow switches stay usable but emailSubscribed
                // remains null, which keeps the email switch disabled.
                val follows = state.api.viewerFollows(userId)
                following.value = follows.showFollowing
                followers.value = follows.showFollowers
                followsLoaded.value = true
                emailSubscribed.value = state.api.accountRequest(userId, "/api/account/email-subscription").optBoolean("subscribed")
            }.onFailure { setMessage(error, it.message) }
            "data" -> if (userId != null) {
                // A failed request is dropped silently: trackingState keeps whatever it held and
                // no error is shown. A response without a "state" object stores null, so
                // QuotaContent shows the unavailable text. quotaLoading returns to false after
                // either outcome.
                quotaLoading.value = true
                runCatching { state.api.accountRequest(userId, "/api/tracking/state").optJSONObject("state") }
                    .onSuccess { trackingState.value = it }
                quotaLoading.value = false
            }
        }
    }
    // Enabled only away from the root list, so on the root list system back falls through to
    // whatever handler sits below this screen. Inside a section, back returns to the list instead
    // of leaving Settings.
    BackHandler(enabled = currentScreen(section) != "root") { returnToRootOnBack(section) }

    Column(Modifier.fillMaxSize().background(colors.canvas)) {
        // The top bar's back arrow follows the same rule through onBackPressed: a section goes
        // back to root, and root calls onBack.
        AxTopBar(tr(lang, "Settings", "设置", "Ajustes"), onBack = { onBackPressed(onBack, section) }, backLabel = strings.back)
        Column(
            Modifier.verticalScroll(rememberScrollState()).padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // Any section name without a branch, "root" included, shows the main list. Security,
            // devices and policies also land here briefly, until the effect resets them to root.
            when (currentScreen(section)) {
                "appearance" -> AxFrameCard { AppearanceContent(strings, colors, state, lang, scope) }
                "privacy" -> {
                    // MainSettingsRows opens this branch only when an account id is set;
                    // signed-out taps on its row call onSignIn instead.
                    AccountGroup { EditProfileRow(lang, onEditProfile) }
                    AccountGroup {
                        PrivacySettings(lang, state, userId, busy, error, scope, followers, following, emailSubscribed, followsLoaded)
                    }
                    PersonalizationControls(state)
                    AxFrameCard { StemProfileSurveyCard(lang, colors, context, savedSurveys) }
                }
                "view3d" -> {
                    // This branch needs no account. Its sliders and switches edit
                    // state.lessonPreferences through chooseLessonPreferences.
                    AccountGroup { CameraPreferenceSliders(lang, state.lessonPreferences, state, colors) }
                    AccountGroup {
                        InvertRotationSection(lang, state.lessonPreferences, state)
                        AccountDivider()
                        GyroSection(lang, state.lessonPreferences, state)
                    }
                    // Replaces the whole lesson preferences object with a default
                    // LessonPreferences(), so sliders and switches revert together.
                    AxSecondaryButton(
                        tr(lang, "Reset view settings", "恢复默认视图设置", "Restablecer la vista"),
                        { resetPreferences(state) },
                        Modifier.fillMaxWidth(),
                    )
                    AccountGroup { AnnSettingsRow(lang, onOpenTracking) }
                }
                "data" -> {
                    // The payload is whatever the data effect stored. A missing branchSource reads
                    // as an empty string, and a null payload gives "" and 0.
                    val quota = payloadOf(trackingState)
                    AxFrameCard {
                        QuotaContent(
                            lang, quota, strings, colors, quota?.optString("branchSource").orEmpty(),
                            quota?.optInt("branchCount") ?: 0, quotaLoading, busy, pendingResetId,
                        )
                    }
                    AxFrameCard { LearningRecordsContent(lang, colors, exportLauncher, importLauncher, showClearHistoryConfirm) }
                }
                else -> {
                    AccountGroup { MainSettingsRows(lang, state, strings, section, userId, onSignIn) }
                    AccountGroup {
                        NotificationsSetting(lang, state, userId, context, notificationLauncher, colors, pendingNotificationUser)
                    }
                    // Sign out is offered only with an account. Pressing it opens the confirmation
                    // dialog rather than signing out directly.
                    if (userId != null) {
                        AxSecondaryButton(strings.signOut, { showSignOutConfirm.value = true }, Modifier.fillMaxWidth(), danger = true)
                    }
                }
            }
            // Notice and error are shown after the active section's cards and are not cleared when
            // the section changes. A message set in one section therefore still shows after moving
            // to another.
            messageOf(notice)?.let { Text(it, color = colors.ok, style = MaterialTheme.typography.bodySmall) }
            errorOf(error)?.let { Text(it, color = colors.danger, style = MaterialTheme.typography.bodySmall) }
        }
    }

    // Confirming clears the local history and writes a notice. Dismissing by tapping outside,
    // pressing back or pressing cancel only closes the dialog.
    if (isPromptVisible(showClearHistoryConfirm)) {
        val setClearDialogOpen: (Boolean) -> Unit = { setPromptVisible(showClearHistoryConfirm, it) }
        AlertDialog(
            onDismissRequest = { dismissClearDialog(setClearDialogOpen) },
            confirmButton = { ClearLearningButton(state, setClearDialogOpen, lang, { setMessage(notice, it) }, colors) },
            dismissButton = { CancelClearButton(setClearDialogOpen, strings) },
            title = { ClearLearningTitle(lang) },
            text = { ClearLearningBody(lang) },
        )
    }
    // Read once so the id given to the confirm button matches the one that opened the dialog. If
    // the user signs out, userId becomes null and the dialog disappears. pendingResetId is keyed
    // on the account, so it is also recreated as null.
    val resetId = pendingResetId.value
    if (resetId != null && userId != null) {
        val setPendingReset: (String?) -> Unit = { pendingResetId.value = it }
        AlertDialog(
            onDismissRequest = { setPendingReset(null) },
            confirmButton = {
                ResetConfirmButton(resetId, busy, scope, state, userId, lang, notice, error, trackingState, setPendingReset, colors)
            },
            dismissButton = { CancelResetButton(setPendingReset, strings) },
            title = { BankedResetDialogTitle(lang) },
            text = { BankedResetDialogText(lang) },
        )
    }
    // The confirm button leaves hiding the dialog to signOut, while a dismissal sets the flag to
    // false through dismissSignOutDialog.
    if (isDialogVisible(showSignOutConfirm)) {
        AlertDialog(
            onDismissRequest = { dismissSignOutDialog { setDialogVisible(showSignOutConfirm, it) } },
            confirmButton = { SignOutButton(scope, state, showSignOutConfirm, strings, colors) },
            dismissButton = { CancelButton(showSignOutConfirm, strings) },
            title = { SignOutTitle(lang) },
            text = { SignOutBody(lang) },
        )
    }
}

// Weekly AI quota section of the settings card: the quota meters, the banked
// resets list and each reset's use button.
@Composable
private fun ColumnScope.QuotaContent(
    lang: String,
    quota: JSONObject?,
    strings: Strings,
    colors: IxtaViaSurfaceColors,
    branchSource: String,
    branchCount: Int,
    quotaLoading: MutableState<Boolean>,
    actionBusy: MutableState<Boolean>,
    pendingResetId: MutableState<String?>
) {
    AxKicker(tr(lang, "WEEKLY AI QUOTAS", "每周 AI 额度", "CUOTAS SEMANALES DE IA"))
    Spacer(Modifier.height(12.dp))
    // With no payload, the card stops after one status line. It shows the loading text while
    // quotaLoading is set and the unavailable text otherwise, for example when signed out, because
    // the data effect then loads nothing.
    if (quota == null) {
        Text(
            text = if (quotaLoading.value) strings.loading else tr(lang, "Quota details unavailable right now.", "暂时无法读取额度信息。", "Cuotas no disponibles ahora."),
            style = MaterialTheme.typography.bodySmall,
            color = colors.muted
        )
        return
    }
    // Missing fields fall back to 0 used, 40 questions and 3 branches. Both totals are coerced to
    // at least 1, so the divisions below never divide by zero. Example: 10 used of 40 gives 0.25.
    // A total of 0 becomes 1, so 3 used gives 3.0, which is clamped to a full bar of 1.0.
    val used = quota.optInt("questionsUsed", 0)
    val total = quota.optInt("questionsTotal", 40).coerceAtLeast(1)
    val branchesTotal = quota.optInt("branchesTotal", 3).coerceAtLeast(1)
    // Clamped to 0..100 before it is used for both the text and the bar, so 130 shows as "100%"
    // with a bar of 1.0.
    val teachingPercent = quota.optInt("teachingPercentUsed", 0).coerceIn(0, 100)
    QuotaMeterRow(
        label = tr(lang, "Assessment questions", "测评题目", "Preguntas de evaluación"),
        valueText = "$used / $total",
        progress = (used.toFloat() / total.toFloat()).coerceIn(0f, 1f)
    )
    Spacer(Modifier.height(12.dp))
    QuotaMeterRow(
        label = tr(lang, "Tracked branches", "追踪分支数", "Ramas activas"),
        valueText = if (branchSource == "own") branchCount.toString() else "$branchCount / $branchesTotal",
        progress = if (branchSource == "own") null else (branchCount.toFloat() / branchesTotal.toFloat()).coerceIn(0f, 1f)
    )
    Spacer(Modifier.height(12.dp))
    QuotaMeterRow(
        label = tr(lang, "Ann guided teaching", "Ann 引导教学用量", "Enseñanza guiada de Ann"),
        valueText = "$teachingPercent%",
        progress = teachingPercent / 100f
    )
    val bankedItems = quota.optJSONArray("bankedResetItems")
    // bankedCount is the array length. Entries that are not objects still count in the badge but
    // are skipped in the list below.
    val bankedCount = bankedItems?.length() ?: 0
    Spacer(Modifier.height(16.dp))
    HorizontalDivider(color = colors.line)
    Spacer(Modifier.height(12.dp))
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
        Text(
            tr(lang, "Banked Resets", "储备重置次数", "Reinicios acumulados"),
            style = MaterialTheme.typography.titleSmall,
            color = colors.ink
        )
        AxPillBadge(text = bankedCount.toString(), tone = if (bankedCount > 0) AxPillTone.Gold else AxPillTone.Neutral)
    }
    if (bankedItems != null && bankedCount > 0) {
        Spacer(Modifier.height(8.dp))
        for (i in 0 until bankedCount) {
            val item = bankedItems.optJSONObject(i) ?: continue
            val itemId = item.optString("id")
            val expiresAt = item.optLong("expiresAt")
            Row(modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    // Maps the app language to a locale tag for the expiry date. "zh-hant" becomes
                    // zh-TW, and any code not listed, such as "pt", falls back to en-US.
                    val dateLocale = when(lang) {
                        "zh" -> "zh-CN"
                        "zh-hant" -> "zh-TW"
                        "ja" -> "ja-JP"
                        "ko" -> "ko-KR"
                        "de" -> "de-DE"
                        "fr" -> "fr-FR"
                        "es" -> "es-ES"
                        else -> "en-US"
                    }
                    // Shows a medium date with a short time in that locale. The value is taken as
                    // milliseconds, as Date expects. A missing expiresAt reads as 0 and formats as
                    // the start of the epoch.
                    val dateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, Locale.forLanguageTag(dateLocale))
                    val formatted = dateFormat.format(Date(expiresAt))
                    Text(
                        "${tr(lang, "Expires ", "到期：", "Vence: ")}$formatted",
                        style = MaterialTheme.typography.bodySmall,
                        color = colors.muted
                    )
                }
                // The button is disabled while any account action runs or when the entry has no
                // id. A click only records the id; the confirmation dialog in SettingsScreen does
                // the actual work.
                val enabled = !actionBusy.value && itemId.isNotBlank()
                AxSecondaryButton(
                    text = tr(lang, "Use reset", "使用重置", "Usar"),
                    enabled = enabled,
                    onClick = { pendingResetId.value = itemId }
                )
            }
        }
    }
}

// Learning-records card: JSON export/import buttons and the button that asks to clear local history.
@Composable
fun ColumnScope.LearningRecordsContent(
    lang: String,
    surface: IxtaViaSurfaceColors,
    exportJsonLauncher: ManagedActivityResultLauncher<String, Uri?>,
    importJsonLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    showClearHistoryConfirm: MutableState<Boolean>,
) {
    Text(
        text = tr(lang, "Learning records", "学习记录数据", "Registros de aprendizaje"),
        style = MaterialTheme.typography.titleMedium,
        color = surface.ink,
    )
    Spacer(Modifier.height(4.dp))
    Text(
        text = tr(
            lang,
            "Export your saved and completed lessons as JSON, import a backup, or clear local history.",
            "导出已收藏与已完成课程 JSON 备份、导入记录或清除本机记录。",
            "Exporta tus lecciones en JSON, importa una copia o borra el historial local.",
        ),
        style = MaterialTheme.typography.bodySmall,
        color = surface.muted,
    )
    Spacer(Modifier.height(14.dp))
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // The argument is the suggested file name in the system save dialog. The chosen location
        // comes back through the export launcher's callback.
        AxSecondaryButton(
            text = tr(lang, "Export JSON", "导出 JSON", "Exportar JSON"),
            onClick = { exportJsonLauncher.launch("IxtaVia-learning.json") },
            modifier = Modifier.weight(1f),
        )
        AxSecondaryButton(
            text = tr(lang, "Import JSON", "导入 JSON", "Importar JSON"),
            onClick = { importJsonLauncher.launch(arrayOf("application/json", "*/*")) },
            modifier = Modifier.weight(1f),
        )
    }
    Spacer(Modifier.height(10.dp))
    // Only opens the confirmation dialog; nothing is cleared until its Clear button is pressed.
    AxSecondaryButton(
        text = tr(lang, "Clear local learning records", "清除本机学习记录", "Borrar registros locales"),
        onClick = { showClearHistoryConfirm.value = true },
        modifier = Modifier.fillMaxWidth(),
        danger = true,
    )
}

/**
 * Used as onDismissRequest, so tapping outside or pressing back closes the clear dialog without
 * clearing anything.
 */
private fun dismissClearDialog(setClearDialogOpen: (Boolean) -> Unit) {
    setClearDialogOpen(false)
}

@Composable
private fun ClearLearningTitle(language: String) = Text(
    tr(
        language,
        "Clear local learning records?",
        "清除本机学习记录？",
        "¿Borrar registros locales?"
    )
)

@Composable
private fun ClearLearningBody(language: String) = Text(
    tr(
        language,
        "Removes locally stored recent, saved, and completed lesson records on this device.",
        "清除保存在本机的最近打开、收藏与已完成记录。",
        "Elimina los registros locales guardados en este dispositivo."
    )
)

@Composable
private fun ClearLearningButton(
    appState: AppState,
    setClearDialogOpen: (Boolean) -> Unit,
    language: String,
    setStatusMessage: (String?) -> Unit,
    colors: IxtaViaSurfaceColors
) {
    // Closes the dialog first, then clears the records, then sets the success text.
    // setStatusMessage writes into the screen's notice state.
    TextButton(
        onClick = {
            setClearDialogOpen(false)
            appState.clearLocalLearning()
            setStatusMessage(tr(language, "Local learning records cleared.", "本机学习记录已清除。", "Registros locales borrados."))
        },
    ) { Text(tr(language, "Clear", "清除", "Borrar"), color = colors.danger) }
}

@Composable
private fun CancelClearButton(setClearDialogOpen: (Boolean) -> Unit, strings: Strings) {
    TextButton(onClick = { setClearDialogOpen(false) }) { Text(strings.cancel) }
}

// The reset dialog stays open while a pending reset is set; confirming clears it and runs the reset.
@Composable
private fun ResetConfirmButton(
    pendingReset: String?,
    busy: MutableState<Boolean>,
    scope: CoroutineScope,
    appState: AppState,
    accountId: String,
    language: String,
    statusMessage: MutableState<String?>,
    errorMessage: MutableState<String?>,
    trackingState: MutableState<JSONObject?>,
    setPendingReset: (String?) -> Unit,
    colors: IxtaViaSurfaceColors
) {
    // Captures the id the dialog was opened with, and clearing it through setPendingReset closes
    // the dialog at once. busy is set before the launch, which disables every Use reset button
    // until resetWeeklyQuotas clears it. A second reset therefore cannot be picked in the
    // meantime.
    TextButton(
        onClick = {
            if (pendingReset == null) return@TextButton
            setPendingReset(null)
            setBusy(busy, true)
            scope.launch {
                // The reset runs off the click handler in the given scope; it clears busy and
                // shows the refreshed quota when it ends.
                resetWeeklyQuotas(
                    state = appState,
                    id = accountId,
                    resetId = pendingReset,
                    locale = language,
                    trackingStateJson = trackingState,
                    notice = statusMessage,
                    error = errorMessage,
                    busy = busy
                )
            }
        },
    ) {
        Text(
            tr(language, "Use reset", "确认使用", "Usar"),
            color = colors.gold
        )
    }
}

@Composable
private fun CancelResetButton(
    setPendingReset: (String?) -> Unit,
    strings: Strings
) {
    // Cancel only clears the pending reset.
    TextButton(onClick = { setPendingReset(null) }) { Text(strings.cancel) }
}

/**
 * Routes an outside tap or back press to the flag setter, hiding the dialog without signing out.
 */
private fun dismissSignOutDialog(setSignOutDialogOpen: (Boolean) -> Unit) {
    setSignOutDialogOpen(false)
}

@Composable
private fun SignOutTitle(language: String) =
    Text(tr(language, "Sign out?", "退出当前账号？", "¿Cerrar sesión?"))

@Composable
private fun SignOutBody(language: String) = Text(
    tr(
        language,
        "This removes the saved session and unlocked message key from this device.",
        "本机保存的登录状态与私信解锁密钥将被清除。",
        "Elimina la sesión guardada y la clave de mensajes de este dispositivo."
    )
)

// SIGN-OUT BUTTON: destructive (danger color). Launches the sign-out work in the
// given scope.
@Composable
private fun SignOutButton(
    scope: CoroutineScope,
    state: AppState,
    showSignOutConfirm: MutableState<Boolean>,
    strings: Strings,
    axColors: IxtaViaSurfaceColors,
) {
    // The flag is reset only after sign-out ends, so the dialog stays while it runs.
    TextButton(
        onClick = { scope.launch { signOut(state, showSignOutConfirm) } },
    ) { Text(strings.signOut, color = axColors.danger) }
}

// CANCEL button: clears the flag without signing out.
@Composable
private fun CancelButton(showSignOutConfirm: MutableState<Boolean>, strings: Strings) {
    TextButton(onClick = { showSignOutConfirm.value = false }) { Text(strings.cancel) }
}

// QuotaMeterRow — label and value on one row, with a progress bar underneath
// when a progress value is given.
@Composable
private fun QuotaMeterRow(
    label: String,
    valueText: String,
    progress: Float?,
) {
    val ax = axThemeColors
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            Text(label, style = MaterialTheme.typography.titleSmall, color = ax.ink)
            Text(valueText, style = MaterialTheme.typography.labelMedium, color = ax.gold)
        }
        // Progress is expected in 0..1, and the callers clamp it before passing it in. A null
        // progress, as for branches with branchSource "own", leaves only the label row.
        if (progress != null) {
            LinearProgressIndicator(
                progress = { progress },
                modifier = Modifier.fillMaxWidth().height(6.dp),
                color = ax.gold,
                trackColor = ax.tray,
            )
        }
    }
}

// A labelled multiplier slider (0.25x to 3x) with its current value shown beside the label.
@Composable
private fun PreferenceSlider(label: String, value: Float, onChange: (Float) -> Unit) {
    val themeColors = axThemeColors
    Column(
        Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                label,
                Modifier.weight(1f),
                color = themeColors.ink,
                style = MaterialTheme.typography.titleSmall,
            )
            // Formatted with Locale.ROOT, so the decimal separator is a dot in every device
            // language. Example: 1.5 shows as "1.50×".
            Text(
                String.format(Locale.ROOT, "%.2f×", value),
                color = themeColors.gold,
                style = MaterialTheme.typography.labelMedium,
            )
        }
        // onChange fires on each drag step with values inside 0.25..3, and each call creates a new
        // preferences copy. The thumb position comes back only through the value parameter.
        Slider(
            value = value,
            onValueChange = onChange,
            valueRange = 0.25f..3f,
            modifier = Modifier.semantics {
                contentDescription = label
            },
            colors = SliderDefaults.colors(
                thumbColor = themeColors.gold,
                activeTrackColor = themeColors.gold,
                inactiveTrackColor = themeColors.tray,
            ),
        )
    }
}

internal fun onNoOp() = Unit

/**
 * Starts each section state on "root", the value the screen treats as the main list.
 */
internal fun createScreenState(): MutableState<String> = mutableStateOf("root")

private fun currentScreen(screen: MutableState<String>): String = screen.value

private fun isBusy(busy: MutableState<Boolean>): Boolean = busy.value

/**
 * The busy flag written here gates changeAccountSetting and disables the account switches and
 * reset buttons while it is true.
 */
internal fun setBusy(
    busy: MutableState<Boolean>,
    value: Boolean
) {
    busy.value = value
}

private fun messageOf(message: MutableState<String?>): String? = message.value

private fun errorOf(error: MutableState<String?>): String? = error.value

private fun isEnabledState(flag: MutableState<Boolean>): Boolean = flag.value

internal fun setEnabledState(
    flag: MutableState<Boolean>,
    value: Boolean
) {
    flag.value = value
}

private fun isExpanded(expanded: MutableState<Boolean>): Boolean = expanded.value

private fun setExpanded(
    expanded: MutableState<Boolean>,
    value: Boolean
) {
    expanded.value = value
}

private fun isOpen(open: MutableState<Boolean?>): Boolean? = open.value

private fun isDialogVisible(visible: MutableState<Boolean>): Boolean = visible.value

private fun setDialogVisible(
    visible: MutableState<Boolean>,
    value: Boolean
) {
    visible.value = value
}

private fun isPromptVisible(visible: MutableState<Boolean>): Boolean = visible.value

private fun setPromptVisible(
    visible: MutableState<Boolean>,
    value: Boolean
) {
    visible.value = value
}

private fun isMenuVisible(visible: MutableState<Boolean>): Boolean = visible.value

private fun setMenuVisible(
    visible: MutableState<Boolean>,
    value: Boolean
) {
    visible.value = value
}

private fun pendingCount(count: MutableIntState): Int = count.intValue

private fun payloadOf(payload: MutableState<JSONObject?>): JSONObject? = payload.value

private fun isSaving(saving: MutableState<Boolean>): Boolean = saving.value

private fun setSaving(
    saving: MutableState<Boolean>,
    value: Boolean
) {
    saving.value = value
}

private fun titleOf(title: MutableState<String?>): String? = title.value

private fun pendingAccountId(id: MutableState<String?>): String? = id.value

private fun setPendingAccountId(id: MutableState<String?>, value: String?) {
    id.value = value
}

/**
 * Passing null clears the message, which removes its text from under the sections.
 */
private fun setMessage(message: MutableState<String?>, value: String?) {
    message.value = value
}

private fun setScreen(screen: MutableState<String>, value: String) {
    screen.value = value
}

// Applies the toggle only if the account it was requested for is still the signed-in one.
internal fun onNotificationsToggled(
    appState: AppState,
    language: String,
    pendingAccount: MutableState<String?>,
    message: MutableState<String?>,
    enabled: Boolean
) {
    // The stored id must be non-null and equal the current user's id. Example: if account A asked
    // and account B is now signed in, the result is ignored. When the check passes, a grant
    // enables notifications, and a denial turns them off and explains where to enable them.
    if (pendingAccountId(pendingAccount) != null && appState.user?.id == pendingAccountId(pendingAccount)) {
        appState.enableNotifications(enabled)
        if (!enabled) {
            setMessage(
                message,
                tr(
            language,
            "Notifications are off. You can enable them in Android settings.",
            "通知尚未开启，可在系统设置中打开。",
            "Las notificaciones están desactivadas. Puedes activarlas en los ajustes de Android."
        )
            )
        }
    }
    // The pending id is cleared on every result, whether or not it was applied, so a later result
    // cannot reuse it.
    setPendingAccountId(pendingAccount, null)
}

internal fun onExportDocumentCreated(
    scope: CoroutineScope,
    appState: AppState,
    context: Context,
    language: String,
    notice: MutableState<String?>,
    strings: Strings,
    error: MutableState<String?>,
    uri: Uri?
) {
    // Returns when the picker was cancelled (null) or the Uri is not a content Uri. Otherwise the
    // export runs in the screen's scope.
    if (uri == null || uri.scheme != "content") return
    scope.launch {
        exportLearningRecords(
            appState,
            context,
            uri,
            language,
            notice,
            strings,
            error
        )
    }
}

internal fun onImportDocumentOpened(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    notice: MutableState<String?>,
    account: String?,
    appState: AppState,
    context: Context,
    language: String,
    strings: Strings,
    uri: Uri?
) {
    // Uses the same guard as the export: a cancelled picker or a non-content Uri starts nothing.
    if (uri == null || uri.scheme != "content") return
    scope.launch {
        runSettingsImport(
            busy,
            error,
            notice,
            account,
            appState,
            context,
            uri,
            language,
            strings
        )
    }
}

/**
 * All four helpers set the section to "root". The three navigation ones are called from the effect
 * just before the caller's screen callback runs.
 */
internal fun returnToRootForSecurity(screen: MutableState<String>) = setScreen(screen, "root")

internal fun returnToRootForDevices(screen: MutableState<String>) = setScreen(screen, "root")

internal fun returnToRootForPolicies(screen: MutableState<String>) = setScreen(screen, "root")

internal fun returnToRootOnBack(screen: MutableState<String>) = setScreen(screen, "root")

private fun changeAccountSetting(
    id: String?,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    appState: AppState,
    path: String,
    method: String = "POST",
    payload: JSONObject,
    onSuccess: () -> Unit = {}
) {
    // Only one account write runs at a time. A call while busy is true, or with no account,
    // returns at once, so the triggering switch simply does not change. busy is set and the error
    // cleared synchronously, before the coroutine starts.
    if (id == null || isBusy(busy)) return
    setBusy(busy, true)
    setMessage(error, null)
    scope.launch {
        // Any exception from the request is caught here, and busy is cleared afterwards in both
        // outcomes.
        runCatching {
            appState.api.accountRequest(
                id,
                path,
                method,
                payload
            )
            // Results apply only if the account that sent the request is still signed in. If
            // another account has signed in since, the old request's success callback and error
            // are dropped. On success the session is refreshed after onSuccess.
            if (appState.user?.id == id) {
                onSuccess()
                appState.refreshSession()
            }
        }.onFailure {
            if (appState.user?.id == id) setMessage(error, it.message)
        }
        setBusy(busy, false)
    }
}

/**
 * From a section, back returns to the list; from the list, it leaves Settings through onBack.
 */
internal fun onBackPressed(
    onBack: () -> Unit,
    screen: MutableState<String>
) {
    if (currentScreen(screen) == "root") onBack() else setScreen(screen, "root")
}

// Body of the settings frame card: the language picker rows and the appearance section.
@Composable
private fun ColumnScope.AppearanceContent(
    strings: Strings,
    colors: IxtaViaSurfaceColors,
    state: AppState,
    selectedLanguage: String,
    scope: CoroutineScope,
) {
    Text(strings.language, color = colors.ink, style = MaterialTheme.typography.titleMedium)
    Spacer(Modifier.height(10.dp))
    // List order is display order; the first element of each pair is the value passed to
    // saveLocaleChoice.
    val languages = listOf(
        "de" to "Deutsch",
        "en" to "English",
        "es" to "Español",
        "fr" to "Français",
        "ja" to "日本語",
        "ko" to "한국어",
        "zh" to "简体中文",
        "zh-hant" to "繁體中文",
    )
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // selected is an exact comparison of codes, so only the matching row is highlighted.
        // Tapping any row saves its code in the screen's scope, including the row that is already
        // selected.
        languages.forEach { (code, label) ->
            val selected = selectedLanguage == code
            Surface(
                modifier = Modifier.fillMaxWidth().clickable { scope.launch { saveLocaleChoice(state, code) } },
                shape = RoundedCornerShape(12.dp),
                color = if (selected) colors.goldSoft else colors.tray,
                border = BorderStroke(1.dp, if (selected) colors.gold else colors.line),
            ) {
                Row(
                    modifier = Modifier.padding(horizontal = 14.dp, vertical = 11.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        label,
                        modifier = Modifier.weight(1f),
                        color = colors.ink,
                        style = MaterialTheme.typography.titleSmall,
                    )
                    // Codes are shown uppercased, except "zh", which shows as ZH-HANS to set it
                    // apart from "zh-hant" (ZH-HANT).
                    Text(
                        if (code == "zh") "ZH-HANS" else code.uppercase(Locale.ROOT),
                        color = if (selected) colors.gold else colors.muted,
                        style = MaterialTheme.typography.labelSmall.copy(
                            fontSize = 11.sp,
                            fontFamily = FontFamily.Monospace,
                        ),
                    )
                    if (selected) {
                        Icon(
                            Icons.Filled.Check,
                            contentDescription = null,
                            modifier = Modifier.size(16.dp),
                            tint = colors.gold,
                        )
                    } else {
                        // Unselected rows reserve the check icon's 16dp, so labels and codes line
                        // up across all rows.
                        Spacer(Modifier.size(16.dp))
                    }
                }
            }
        }
    }

    Spacer(Modifier.height(18.dp))
    HorizontalDivider(color = colors.line)
    Spacer(Modifier.height(16.dp))
    Text(strings.appearance, color = colors.ink, style = MaterialTheme.typography.titleMedium)
    Spacer(Modifier.height(10.dp))
    // The first element of each pair is the theme the callback chooses.
    AxSegmentedRow(
        listOf(
            "system" to strings.system,
            "light" to strings.light,
            "dark" to strings.dark,
        ),
        state.themeMode,
        { chooseTheme(state, it) },
    )
}

/**
 * Forwards the chosen key, "system", "light" or "dark", from the segmented row to AppState.
 */
private fun chooseTheme(appState: AppState, theme: String) {
    appState.chooseTheme(theme)
}

@Composable
private fun ColumnScope.NotificationsSetting(
    lang: String,
    appState: AppState,
    userId: String?,
    context: Context,
    launcher: ManagedActivityResultLauncher<String, Boolean>,
    colors: IxtaViaSurfaceColors,
    pendingNotificationUser: MutableState<String?>,
) {
    // checked mirrors appState.notificationsEnabled, and the switch is disabled without an
    // account. Turning it on may pass through the runtime permission flow before anything is
    // stored.
    AccountSwitch(
        title = tr(
            lang,
            "New-message notifications",
            "新消息本地提醒",
            "Notificaciones de mensajes",
        ),
        subtitle = tr(
            lang,
            "Generic alert while the app is active; message contents remain private.",
            "前台开启时显示不含正文的新消息提醒。",
            "Aviso discreto sin mostrar el contenido de tus mensajes.",
        ),
        checked = appState.notificationsEnabled,
        enabled = userId != null,
        onCheckedChange = remember(appState, context, userId, launcher) {
            { checked: Boolean ->
                if (!checked) {
                    // Turning notifications off needs no permission, so it applies immediately.
                    appState.enableNotifications(false)
                } else if (Build.VERSION.SDK_INT >= 33 &&
                    context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
                    PackageManager.PERMISSION_GRANTED
                ) {
                    // Remember who asked, then request the runtime permission; the result enables notifications.
                    pendingNotificationUser.value = userId
                    launcher.launch(Manifest.permission.POST_NOTIFICATIONS)
                } else {
                    // POST_NOTIFICATIONS is not a runtime permission below API 33, and on 33 and
                    // above it may already be granted. In either case notifications are enabled
                    // straight away.
                    appState.enableNotifications(true)
                }
            }
        },
    )
    // When signed out, the disabled switch is followed by a hint telling the user to sign in.
    if (userId == null) {
        Text(
            text = tr(
                lang,
                "Sign in to enable message notifications.",
                "登录后可开启新消息提醒。",
                "Inicia sesión para activar notificaciones.",
            ),
            color = colors.muted,
            style = MaterialTheme.typography.bodySmall,
            modifier = Modifier.padding(start = 16.dp, end = 16.dp, bottom = 14.dp),
        )
    }
}

/**
 * Shows five account-backed switches, all disabled while busy or signed out, each writing through
 * changeAccountSetting. The follow switches also wait for the loaded flag, and the email switch
 * waits for a known subscription value. Both are set by the privacy load in SettingsScreen.
 */
@Composable
private fun ColumnScope.PrivacySettings(
    lang: String,
    appState: AppState,
    userId: String?,
    busy: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    scope: CoroutineScope,
    followers: MutableState<Boolean>,
    following: MutableState<Boolean>,
    emailAnnouncements: MutableState<Boolean?>,
    loaded: MutableState<Boolean>,
) {
    AccountSwitch(
        tr(lang, "Hide me from friend search", "在好友搜索中隐藏我", "Ocultarme en la búsqueda de amigos"),
        tr(
            lang,
            "Existing friends can still reach you.",
            "现有好友仍可与你联系。",
            "Tus amigos actuales seguirán viéndote.",
        ),
        appState.user?.friendSearchHidden == true,
        !busy.value && userId != null,
        remember(userId, busy, errorMessage, scope, appState) {
            { hidden: Boolean ->
                val body = JSONObject().put("friendSearchHidden", hidden)
                // No onSuccess is passed here. The switch reads appState.user, so it shows the new
                // value only once that user object changes.
                changeAccountSetting(userId, scope, busy, errorMessage, appState, "/api/account/privacy", "POST", body)
            }
        },
    )
    AccountDivider()
    AccountSwitch(
        title = tr(lang, "Show following list on profile", "公开我的关注列表", "Mostrar a quién sigo"),
        subtitle = tr(
            lang,
            "Let visitors view accounts you follow.",
            "允许访问者查看你关注的账号。",
            "Permite ver las cuentas que sigues.",
        ),
        checked = following.value,
        enabled = !busy.value && userId != null && loaded.value,
        onCheckedChange = remember(userId, busy, errorMessage, scope, appState, followers, following) {
            { checked: Boolean ->
                val body = JSONObject()
                    .put("showFollowing", checked)
                    .put("showFollowers", followers.value)
                // Both flags are always sent together, with the other one taken from its current
                // local state. Example: with followers shown, turning following off sends
                // showFollowing false and showFollowers true. The local flag changes only on
                // success.
                changeAccountSetting(userId, scope, busy, errorMessage, appState, "/api/follows", "PATCH", body) {
                    following.value = checked
                }
            }
        },
    )
    AccountDivider()
    AccountSwitch(
        title = tr(lang, "Show followers list on profile", "公开我的粉丝列表", "Mostrar mis seguidores"),
        subtitle = tr(
            lang,
            "Let visitors view your followers.",
            "允许访问者查看关注你的人。",
            "Permite ver tus seguidores.",
        ),
        checked = followers.value,
        enabled = !busy.value && userId != null && loaded.value,
        onCheckedChange = remember(userId, busy, errorMessage, scope, appState, following, followers) {
            { checked: Boolean ->
                val body = JSONObject()
                    .put("showFollowing", following.value)
                    .put("showFollowers", checked)
                // Mirrors the following switch: followers comes from checked, and following comes
                // from its stored value.
                changeAccountSetting(userId, scope, busy, errorMessage, appState, "/api/follows", "PATCH", body) {
                    followers.value = checked
                }
            }
        },
    )
    AccountDivider()
    AccountSwitch(
        tr(
            lang,
            "Prefer publications in my language",
            "优先显示当前语言内容",
            "Preferir publicaciones en mi idioma",
        ),
        tr(
            lang,
            "Hide posts written only in another language.",
            "隐藏仅提供其他语言版本的帖子。",
            "Oculta publicaciones en otros idiomas.",
        ),
        appState.user?.hideOtherLanguage == true,
        !busy.value && userId != null,
        remember(userId, busy, errorMessage, scope, appState) {
            { checked: Boolean ->
                val body = JSONObject().put("hideOtherLanguage", checked)
                // Writes to the locale endpoint rather than the privacy one. Like the
                // friend-search switch, it reads its state from appState.user.
                changeAccountSetting(userId, scope, busy, errorMessage, appState, "/api/account/locale", "POST", body)
            }
        },
    )
    AccountDivider()
    // checked treats an unknown (null) subscription as off. enabled stays false until the value is
    // known, so an unloaded value cannot be toggled.
    AccountSwitch(
        title = tr(lang, "Announcement emails", "接收全站公告邮件", "Correos de anuncios"),
        subtitle = tr(
            lang,
            "Occasional IxtaVia updates to your email.",
            "通过账号邮箱接收重要更新通知。",
            "Novedades ocasionales en tu correo.",
        ),
        checked = emailAnnouncements.value == true,
        enabled = !busy.value && userId != null && emailAnnouncements.value != null,
        onCheckedChange = remember(userId, busy, errorMessage, scope, appState, emailAnnouncements) {
            { checked: Boolean ->
                changeEmailSubscription(emailAnnouncements, userId, scope, busy, errorMessage, appState, checked)
            }
        },
    )
}

// Settings screen sections: camera inversion, gyroscope and diagnostics switches,
// the Ann settings row, and a reset helper that restores default lesson preferences.

@Composable
private fun ColumnScope.InvertRotationSection(
    lang: String,
    preferences: LessonPreferences,
    state: AppState,
) {
    // Each switch copies the preferences passed to this composition with one flag changed. The
    // lambdas are rebuilt on every composition, so they never hold an older copy.
    AccountSwitch(
        tr(lang, "Invert horizontal rotation", "反转水平旋转", "Invertir giro horizontal"),
        tr(lang, "Reverse left and right camera drag.", "交换左右拖动方向。", "Invierte el giro izquierda/derecha."),
        preferences.invertX,
    ) {
        state.chooseLessonPreferences(preferences.copy(invertX = it))
    }
    AccountDivider()
    AccountSwitch(
        tr(lang, "Invert vertical rotation", "反转垂直旋转", "Invertir giro vertical"),
        tr(lang, "Reverse up and down camera drag.", "交换上下拖动方向。", "Invierte el giro arriba/abajo."),
        preferences.invertY,
    ) {
        state.chooseLessonPreferences(preferences.copy(invertY = it))
    }
    AccountDivider()
    AccountSwitch(
        tr(lang, "Auto-rotate 3D models", "自动旋转三维模型", "Rotación automática 3D"),
        tr(lang, "Gently orbit idle molecular and geometric scenes.", "空闲时缓慢旋转支持的三维模型。", "Gira suavemente las escenas compatibles."),
        preferences.autoRotate,
    ) {
        state.chooseLessonPreferences(preferences.copy(autoRotate = it))
    }
    AccountDivider()
    AccountSwitch(
        tr(lang, "Smooth camera damping", "镜头阻尼平滑", "Amortiguación suave"),
        tr(lang, "Decelerate camera motion smoothly after dragging.", "松手后保留柔和惯性过渡。", "Suaviza la parada del movimiento."),
        preferences.damping,
    ) {
        state.chooseLessonPreferences(preferences.copy(damping = it))
    }
}

/**
 * The two axis inversion switches pass preferences.gyro as their enabled flag, so they can be
 * changed only while gyroscope control is on. Their stored values are kept when gyroscope control
 * is turned off.
 */
@Composable
private fun ColumnScope.GyroSection(
    lang: String,
    preferences: LessonPreferences,
    state: AppState,
) {
    AccountSwitch(
        tr(lang, "Gyroscope camera control", "陀螺仪视角控制", "Control por giroscopio"),
        tr(lang, "Tilt your phone or tablet to inspect 3D scenes.", "倾斜手机或平板观察三维场景。", "Inclina el dispositivo para explorar en 3D."),
        preferences.gyro,
    ) {
        state.chooseLessonPreferences(preferences.copy(gyro = it))
    }
    AccountDivider()
    AccountSwitch(
        tr(lang, "Invert gyroscope X", "反转陀螺仪水平轴", "Invertir giroscopio X"),
        "",
        preferences.gyroInvertX,
        preferences.gyro,
    ) {
        state.chooseLessonPreferences(preferences.copy(gyroInvertX = it))
    }
    AccountDivider()
    AccountSwitch(
        tr(lang, "Invert gyroscope Y", "反转陀螺仪垂直轴", "Invertir giroscopio Y"),
        "",
        preferences.gyroInvertY,
        preferences.gyro,
    ) {
        state.chooseLessonPreferences(preferences.copy(gyroInvertY = it))
    }
    AccountDivider()
    // The diagnostics flag is stored in the lesson preferences like the other switches, and the
    // reset button reverts it too.
    AccountSwitch(
        tr(lang, "Performance diagnostics", "显示性能诊断", "Diagnóstico de rendimiento"),
        tr(lang, "Frame timing overlay in supported 3D stages.", "在支持的三维舞台显示帧率信息。", "Muestra métricas en escenas compatibles."),
        preferences.debug,
    ) {
        state.chooseLessonPreferences(preferences.copy(debug = it))
    }
}

/**
 * Row in the 3D section that calls onClick, which is the onOpenTracking callback the screen passes
 * in.
 */
@Composable
private fun ColumnScope.AnnSettingsRow(lang: String, onClick: () -> Unit) {
    AccountRow(
        AppSymbols.sparkles,
        tr(lang, "Ann & tracking settings", "Ann 教学与知识追踪设置", "Ajustes de Ann y seguimiento"),
        tr(lang, "API keys, AI provider, and tracking privacy", "模型密钥、AI 来源与追踪隐私", "Claves API y privacidad de seguimiento"),
        onClick = onClick,
    )
}

/**
 * Writes a default-constructed LessonPreferences, so every slider and switch of the 3D section
 * shows its default on the next composition.
 */
private fun resetPreferences(state: AppState) {
    state.chooseLessonPreferences(LessonPreferences())
}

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
        symbol = AppSymbols.globe,
        title = tr(lang, "Appearance & language", "外观与语言", "Apariencia e idioma"),
        subtitle = "${when (lang) { "zh" -> "简体中文"; "zh-hant" -> "繁體中文"; "ja" -> "日本語"; "ko" -> "한국어"; "fr" -> "Français"; "de" -> "Deutsch"; "es" -> "Español"; else -> "English" }} · ${when (state.themeMode) { "light" -> strings.light; "dark" -> strings.dark; else -> strings.system }}",
        onClick = { section.value = "appearance" },
    )
    AccountDivider()
    AccountRow(
        symbol = Icons.Filled.Lock,
        title = tr(lang, "Account & security", "账号与安全", "Cuenta y seguridad"),
        subtitle = tr(lang, "Email, password, verification badge, appeal", "邮箱、密码、身份认证与申诉", "Correo, contraseña, insignia y apelación"),
        onClick = { if (accountId == null) { onSignIn() } else { section.value = "security" } },
    )
    AccountDivider()
    AccountRow(
        symbol = Icons.Filled.Person,
        title = tr(lang, "Privacy & personalization", "隐私与个性化", "Privacidad y personalización"),
        subtitle = tr(lang, "Search & follow visibility, recommendations, STEM survey", "搜索与关注可见性、推荐及 STEM 问卷", "Visibilidad, recomendaciones y encuesta STEM"),
        onClick = { if (accountId == null) { onSignIn() } else { section.value = "privacy" } },
    )
    AccountDivider()
    AccountRow(
        symbol = AppSymbols.sliders,
        title = tr(lang, "3D view & assistant", "三维视图与助手", "Vista 3D y asistente"),
        subtitle = tr(lang, "Camera zoom, damping, auto-rotate, gyroscope", "缩放、平滑阻尼、自动旋转与陀螺仪", "Zoom, amortiguación, rotación y giroscopio"),
        onClick = { section.value = "view3d" },
    )
    AccountDivider()
    AccountRow(
        symbol = AppSymbols.devices,
        title = tr(lang, "Devices", "登录设备", "Dispositivos"),
        subtitle = tr(lang, "Active sessions and device names", "查看或退出当前登录会话", "Sesiones activas y dispositivos"),
        onClick = { if (accountId == null) { onSignIn() } else { section.value = "devices" } },
    )
    AccountDivider()
    // Data opens without an account. The data effect then loads nothing and the quota card shows
    // its unavailable text, while export, import and clear stay usable.
    AccountRow(
        symbol = AppSymbols.sparkles,
        title = tr(lang, "Learning data & AI quotas", "学习数据与 AI 额度", "Datos de aprendizaje y cuotas IA"),
        subtitle = tr(lang, "Weekly usage, Banked Resets, JSON export & import", "每周用量、储备重置、导入与导出", "Uso semanal, reinicios y exportar/importar"),
        onClick = { section.value = "data" },
    )
    AccountDivider()
    // Opens without an account. Like security and devices, the effect then hands it straight to
    // the caller's screen.
    AccountRow(
        symbol = Icons.Filled.Info,
        title = tr(lang, "Policies & about", "政策与关于", "Políticas y acerca de"),
        subtitle = "IxtaVia 0.7.0",
        onClick = { section.value = "policies" },
    )
}

/**
 * Row at the top of the privacy section. It only calls onClick, which is the screen's
 * onEditProfile.
 */
@Composable
private fun ColumnScope.EditProfileRow(lang: String, onClick: () -> Unit) {
    AccountRow(symbol = Icons.Filled.Person,
        title = tr(lang, "Edit public profile", "编辑公开资料", "Editar perfil público"),
        subtitle = tr(lang, "Avatar, banner focal point, @handle", "头像裁剪、横幅焦点与 @用户 ID", "Avatar, portada y @usuario"), onClick = onClick)
}

@Composable
private fun BankedResetDialogTitle(lang: String) {
    Text(tr(lang, "Use one Banked Reset?", "使用一次储备重置？", "¿Usar un reinicio acumulado?"))
}

/**
 * Body text of the reset confirmation. The counters themselves are changed by resetWeeklyQuotas,
 * which runs only when the dialog is confirmed.
 */
@Composable
private fun BankedResetDialogText(lang: String) {
    Text(tr(lang,
        "Clears this week's assessment-question and Ann teaching counters immediately.",
        "立即清零本周测评题目与 Ann 教学已用额度并重新起算。",
        "Restablece de inmediato los contadores semanales de preguntas y enseñanza de Ann."))
}
