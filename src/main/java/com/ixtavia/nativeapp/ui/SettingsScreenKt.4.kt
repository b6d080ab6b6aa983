package com.ixtavia.nativeapp.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.ixtavia.nativeapp.AppState
import com.ixtavia.nativeapp.data.LessonPreferences

// Settings screen sections: camera inversion, gyroscope and diagnostics switches,
// the Ann settings row, and a reset helper that restores default lesson preferences.

@Composable
private fun ColumnScope.InvertRotationSection(
    lang: String,
    preferences: LessonPreferences,
    state: AppState,
) {
    // tr takes the English, Chinese and Spanish text in that order, and lang picks one of them.
    AccountSwitch(
        tr(lang, "Invert horizontal rotation", "反转水平旋转", "Invertir giro horizontal"),
        tr(lang, "Reverse left and right camera drag.", "交换左右拖动方向。", "Invierte el giro izquierda/derecha."),
        preferences.invertX,
    ) {
        // Each callback copies the preferences passed in for this composition, so only the toggled
        // field changes and every other field keeps its value from that snapshot.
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
        // Turning gyro off copies only this field, so the gyro inversion choices below are kept
        // and apply again once gyro is back on.
        state.chooseLessonPreferences(preferences.copy(gyro = it))
    }
    AccountDivider()
    AccountSwitch(
        tr(lang, "Invert gyroscope X", "反转陀螺仪水平轴", "Invertir giroscopio X"),
        "",
        preferences.gyroInvertX,
        preferences.gyro,
    ) {
        // Passes preferences.gyro as a fourth argument, unlike the other switches, so these rows
        // follow the gyroscope switch's value.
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
    AccountSwitch(
        tr(lang, "Performance diagnostics", "显示性能诊断", "Diagnóstico de rendimiento"),
        tr(lang, "Frame timing overlay in supported 3D stages.", "在支持的三维舞台显示帧率信息。", "Muestra métricas en escenas compatibles."),
        preferences.debug,
    ) {
        state.chooseLessonPreferences(preferences.copy(debug = it))
    }
}

@Composable
private fun ColumnScope.AnnSettingsRow(lang: String, onClick: () -> Unit) {
    AccountRow(
        AppSymbols.sparkles,
        tr(lang, "Ann & tracking settings", "Ann 教学与知识追踪设置", "Ajustes de Ann y seguimiento"),
        tr(lang, "API keys, AI provider, and tracking privacy", "模型密钥、AI 来源与追踪隐私", "Claves API y privacidad de seguimiento"),
        onClick = onClick,
    )
}

private fun resetPreferences(state: AppState) {
    // A freshly constructed LessonPreferences carries every field's default, so this resets the
    // camera, gyro and diagnostics settings together.
    state.chooseLessonPreferences(LessonPreferences())
}
