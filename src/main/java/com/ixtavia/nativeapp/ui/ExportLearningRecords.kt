package com.ixtavia.nativeapp.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.ixtavia.nativeapp.AppState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Writes the local learning export to the chosen file.
suspend fun exportLearningRecords(
    state: AppState,
    context: Context,
    uri: Uri,
    locale: String,
    notice: MutableState<String?>,
    t: Strings,
    error: MutableState<String?>,
) {
    runCatching {
        val backup = state.exportLocalLearningJson()
        // A file that cannot be opened fails the export instead of reporting it done.
        withContext(Dispatchers.IO) { writeExport(context, uri, backup) }
    }.onSuccess {
        notice.value = tr(locale, "Learning records exported.", "学习记录已导出。", "Registros exportados.")
    }.onFailure { error.value = it.message ?: t.errorGeneric }
}
