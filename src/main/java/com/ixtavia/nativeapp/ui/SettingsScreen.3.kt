package com.ixtavia.nativeapp.ui

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import android.net.Uri

// Learning-records card: JSON export/import buttons and the button that asks to clear local history.
@Composable
fun ColumnScope.settingsScreenFrameContent(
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
    // Both buttons use weight(1f), so they split the row width equally.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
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
    AxSecondaryButton(
        text = tr(lang, "Clear local learning records", "清除本机学习记录", "Borrar registros locales"),
        onClick = { showClearHistoryConfirm.value = true },
        modifier = Modifier.fillMaxWidth(),
        danger = true,
    )
}
