package com.ixtavia.nativeapp.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.text.DateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject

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
    if (quota == null) {
        Text(
            text = if (quotaLoading.value) strings.loading else tr(lang, "Quota details unavailable right now.", "暂时无法读取额度信息。", "Cuotas no disponibles ahora."),
            style = MaterialTheme.typography.bodySmall,
            color = colors.muted
        )
        // Without quota data, only the header and this message are drawn.
        return
    }
    val used = quota.optInt("questionsUsed", 0)
    // A missing or zero total is raised to 1 so the division below never divides by zero. For
    // example, 12 used of 40 fills the bar to 0.3, and usage over the total is capped at a full
    // bar.
    val total = quota.optInt("questionsTotal", 40).coerceAtLeast(1)
    val branchesTotal = quota.optInt("branchesTotal", 3).coerceAtLeast(1)
    val teachingPercent = quota.optInt("teachingPercentUsed", 0).coerceIn(0, 100)
    QuotaMeterRow(
        label = tr(lang, "Assessment questions", "测评题目", "Preguntas de evaluación"),
        value = "$used / $total",
        progress = (used.toFloat() / total.toFloat()).coerceIn(0f, 1f)
    )
    Spacer(Modifier.height(12.dp))
    QuotaMeterRow(
        label = tr(lang, "Tracked branches", "追踪分支数", "Ramas activas"),
        value = if (branchSource == "own") branchCount.toString() else "$branchCount / $branchesTotal",
        progress = if (branchSource == "own") null else (branchCount.toFloat() / branchesTotal.toFloat()).coerceIn(0f, 1f)
    )
    Spacer(Modifier.height(12.dp))
    QuotaMeterRow(
        label = tr(lang, "Ann guided teaching", "Ann 引导教学用量", "Enseñanza guiada de Ann"),
        value = "$teachingPercent%",
        progress = teachingPercent / 100f
    )
    val bankedItems = quota.optJSONArray("bankedResetItems")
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
    // The null check is still needed here so bankedItems can be used as non-null inside the loop.
    if (bankedItems != null && bankedCount > 0) {
        Spacer(Modifier.height(8.dp))
        for (i in 0 until bankedCount) {
            // Entries that are not objects are skipped, yet the badge above still counts them.
            val item = bankedItems.optJSONObject(i) ?: continue
            val itemId = item.optString("id")
            // A missing expiresAt reads as 0, which formats as the epoch. Date takes the value as
            // epoch milliseconds.
            val expiresAt = item.optLong("expiresAt")
            Row(modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    // Any language not listed here formats dates as en-US.
                    val sdfLocale = when(lang) {
                        "zh" -> "zh-CN"
                        "zh-hant" -> "zh-TW"
                        "ja" -> "ja-JP"
                        "ko" -> "ko-KR"
                        "de" -> "de-DE"
                        "fr" -> "fr-FR"
                        "es" -> "es-ES"
                        else -> "en-US"
                    }
                    val dateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, Locale.forLanguageTag(sdfLocale))
                    val formatted = dateFormat.format(Date(expiresAt))
                    Text(
                        "${tr(lang, "Expires ", "到期：", "Vence: ")}$formatted",
                        style = MaterialTheme.typography.bodySmall,
                        color = colors.muted
                    )
                }
                // optString gives an empty id when "id" is missing, so such a row keeps its button
                // disabled. Any action in progress disables every row.
                val enabled = !actionBusy.value && itemId.isNotBlank()
                // The click only records the id in pendingResetId; this row never spends the reset
                // itself.
                AxSecondaryButton(
                    title = tr(lang, "Use reset", "使用重置", "Usar"),
                    enabled = enabled,
                    onClick = { pendingResetId.value = itemId }
                )
            }
        }
    }
}
