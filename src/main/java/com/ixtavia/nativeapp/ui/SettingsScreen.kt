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

// Sends the email subscription choice to the account and mirrors it locally once the change is accepted.
private fun changeEmailSubscription(
    emailSubscribed: MutableState<Boolean>,
    language: String,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    message: MutableState<String>,
    model: AppState,
    subscribed: Boolean,
) {
    // Sends the body {"subscribed": true} or {"subscribed": false}.
    changeAccountSetting(
        language,
        scope,
        busy,
        message,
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
    // Arguments are English, Chinese, Spanish. A count of 3 gives "3 saved survey result(s) on
    // your account."; zero shows the intro text instead.
    val surveySummary = tr(language,
            if (savedSurveys.intValue > 0) "${savedSurveys.intValue}" + " saved survey result(s) on your account." else "Explore your quantitative reasoning and study preferences.",
            if (savedSurveys.intValue > 0) "当前账号已保存 " + savedSurveys.intValue + " 份问卷记录。" else "评估你的数理推理与跨学科学习偏好。",
            if (savedSurveys.intValue > 0) "" + savedSurveys.intValue + " resultado(s) guardado(s) en tu cuenta." else "Explora tu perfil de razonamiento y estudio STEM.")
    Text(surveySummary, color = colors.muted, style = MaterialTheme.typography.bodySmall)
    Spacer(Modifier.height(12.dp))
    val openSurveyLabel = tr(language, "Open STEM Survey", "打开问卷", "Abrir encuesta STEM")
    // Rebuilt when the language changes, because the URL's locale prefix depends on it.
    val openSurvey = remember(language, this, context) {
        {
            val surveyUrl = "https://learning.example${localePathPrefix(language)}/stem-profile-survey"
            // startActivity throws when no app can handle the VIEW intent; runCatching swallows
            // that, so the button then does nothing instead of crashing.
            runCatching {
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(surveyUrl)))
            }
            // Returns Unit rather than the Result from runCatching, so the lambda fits as a plain
            // click handler.
            Unit
        }
    }
    AxSecondaryButton(openSurveyLabel, openSurvey)
}

/**
 * Four sliders, each replacing one field of the lesson preferences and keeping the rest.
 */
@Composable
private fun CameraPreferenceSliders(
    language: String,
    preferences: LessonPreferences,
    model: AppState,
    colors: IxtaViaSurfaceColors,
) {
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
