/*
 * Shows a post's tags as one selectable line of hashtags, and builds the account's personalization
 * settings from AppState. PersonalizationControls reloads the settings whenever the signed-in
 * account id changes and reads the current values from state.personalization. Each switch,
 * curriculum choice or history clear sends a JSON body with one key through a shared save helper,
 * which flags the screen busy and then shows a success or failure line. The busy flag and message
 * are keyed to the account, so they start fresh after an account switch.
 */
package com.ixtavia.nativeapp.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.ixtavia.nativeapp.AppState

import kotlinx.coroutines.launch

import org.json.JSONObject

@Composable
fun PostTags(tags: List<String>) {
    // An empty list renders nothing at all, not an empty Text that still takes the top padding.
    if (tags.isEmpty()) return
    SelectionContainer {
        // Tags are joined with two spaces, so ["math", "art"] becomes "#math  #art".
        Text(
            tags.joinToString("  ") { "#$it" },
            color = axThemeColors.gold,
            style = MaterialTheme.typography.labelMedium,
            modifier = Modifier.padding(top = 10.dp),
        )
    }
}

@Composable
fun PersonalizationControls(state: AppState) {
    val locale = state.locale
    val colors = axThemeColors
    val account = state.user?.id
    val scope = rememberCoroutineScope()
    // Keying on the account id means a new account gets a false busy flag and no message, rather
    // than inheriting the previous account's in-flight state.
    val busy = remember(account) { mutableStateOf(false) }
    val message = remember(account) { mutableStateOf<String?>(null) }
    // Reruns on every account change, including the change to null on sign-out.
    LaunchedEffect(account) { state.refreshPersonalization() }
    val value = state.personalization
    // Controls are disabled when signed out, before settings are ready, or while a save is marked
    // busy.
    val enabled = account != null && state.personalizationReady && !busy.value
    fun save(body: JSONObject) {
        // Drops the call when signed out or while busy; the account captured here is the one the
        // save and the message check use, even if the user changes meanwhile.
        if (busy.value || account == null) return
        scope.launch {
            // busy is set inside the launched coroutine, not synchronously in the click handler
            // that calls save.
            busy.value = true
            message.value = null
            // Outcome messages are only shown while the same account is still signed in.
            runCatching { state.savePersonalization(account, body) }
                .onSuccess {
                    if (state.user?.id == account) {
                        message.value = tr(locale, "Saved", "已保存", "Guardado")
                    }
                }
                .onFailure {
                    if (state.user?.id == account) {
                        message.value = tr(
                            locale,
                            "Could not save. Please retry.",
                            "保存失败，请重试。",
                            "No se pudo guardar.",
                        )
                    }
                }
            // runCatching keeps a thrown save from skipping this line, so busy resets after both
            // outcomes.
            busy.value = false
        }
    }
    AccountGroup {
        AccountSwitch(
            tr(locale, "Collect learning activity", "记录学习行为", "Registrar actividad de aprendizaje"),
            tr(
                locale,
                "Active reading time and visits over the last 30 days. Turning off clears interest history.",
                "使用最近 30 天的有效阅读时长与访问次数。关闭时同步清除兴趣记录。",
                "Tiempo de lectura activa en los últimos 30 días. Desactivarlo borra el historial.",
            ),
            value.collectActivity,
            enabled,
        ) { save(JSONObject().put("collectActivity", it)) }
        AccountDivider()
        // This switch is also disabled whenever collectActivity is off, so it can only be changed
        // while activity collection is on.
        AccountSwitch(
            tr(locale, "Personalized forum recommendations", "个性化论坛推荐", "Recomendaciones personalizadas en el foro"),
            tr(locale, "When off, Explore uses popularity-weighted discovery.", "关闭后，「发现」使用热度加权随机推荐。", "Al desactivar, Explorar usa selección ponderada por popularidad."),
            value.personalizedFeed,
            enabled && value.collectActivity,
        ) { save(JSONObject().put("personalizedFeed", it)) }
        AccountDivider()
        AccountSwitch(
            tr(locale, "Fold earlier-grade courses", "折叠较早阶段的课程", "Plegar cursos anteriores"),
            tr(locale, "Collapse lessons whose reference age is at least 2 years below yours.", "收起参考年龄比你小至少两岁的课程，可随时展开。", "Contrae lecciones con edad orientativa al menos 2 años menor."),
            value.foldEarlier,
            enabled,
        ) { save(JSONObject().put("foldEarlier", it)) }
        AccountDivider()
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(
                tr(locale, "Curriculum reference", "课程体系参考", "Referencia curricular"),
                color = colors.ink,
                style = MaterialTheme.typography.titleSmall,
            )
            Text(
                tr(locale, "Supplies an initial sequence suggestion, never a measure of ability.", "仅用于排序建议，不代表学习能力。", "Sugerencia orientativa de secuencia, nunca una medida de capacidad."),
                color = colors.muted,
                style = MaterialTheme.typography.bodySmall,
            )
            // No enabled flag is passed to the segmented row, so the callback checks enabled
            // itself and ignores taps while disabled or busy.
            AxSegmentedRow(
                listOf(
                    "auto" to tr(locale, "Auto", "跟随语言", "Idioma"),
                    "western" to tr(locale, "UK / US", "英美参考", "EE. UU. / R. U."),
                    "eastern" to tr(locale, "East Asia", "东亚参考", "Asia Oriental"),
                ),
                value.curriculum,
                { if (enabled) save(JSONObject().put("curriculum", it)) },
            )
            // Clearing history goes through the same save path as the switches, so it shares the
            // busy guard and the Saved or failure message.
            TextButton(
                { save(JSONObject().put("clearHistory", true)) },
                enabled = enabled,
            ) {
                Text(
                    tr(locale, "Clear interest history", "清除我的兴趣记录", "Borrar historial de intereses"),
                    color = colors.gold,
                )
            }
            // The message persists until the next save clears it or the account changes.
            message.value?.let {
                Text(it, color = colors.ok, style = MaterialTheme.typography.bodySmall)
            }
            // The error text and retry button appear only while personalizationError is non-null.
            state.personalizationError?.let { error ->
                Text(error, color = colors.danger, style = MaterialTheme.typography.bodySmall)
                // Retry has no enabled argument and no busy check, so it stays tappable while
                // signed out or while a save runs.
                TextButton(
                    { scope.launch { state.refreshPersonalization() } },
                ) { Text(stringsFor(locale).retry, color = colors.gold) }
            }
        }
    }
}
