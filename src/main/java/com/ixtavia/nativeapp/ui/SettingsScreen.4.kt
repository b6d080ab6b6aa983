package com.ixtavia.nativeapp.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import com.ixtavia.nativeapp.AppState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun dismissClearDialog(setClearDialogOpen: (Boolean) -> Unit) {
    setClearDialogOpen(false)
}

/**
 * tr receives the English, Chinese and Spanish texts in that order, as in every call here.
 */
@Composable
private fun ClearLearningTitle(language: String?) = Text(
    tr(
        language,
        "Clear local learning records?",
        "清除本机学习记录？",
        "¿Borrar registros locales?"
    )
)

@Composable
private fun ClearLearningBody(language: String?) = Text(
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
    language: String?,
    setStatusMessage: (String?) -> Unit,
    colors: IxtaViaSurfaceColors
) {
    // The dialog closes before clearLocalLearning runs, and the status message is set only after
    // that call returns.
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
    setBusy: (Boolean) -> Unit,
    scope: CoroutineScope,
    appState: AppState,
    restoreSaveKey: String,
    language: String?,
    setStatusMessage: (String?) -> Unit,
    setErrorMessage: (String?) -> Unit,
    setResetDialogOpen: (Boolean) -> Unit,
    setPendingReset: (String?) -> Unit,
    colors: IxtaViaSurfaceColors
) {
    // pendingReset is checked, then set to null before the coroutine starts, so a second tap finds
    // null and returns instead of launching another reset. The launched reset still receives the
    // value captured when this click ran.
    TextButton(
        onClick = {
            if (pendingReset == null) return@TextButton
            setPendingReset(null)
            setBusy(true)
            scope.launch {
                // The reset runs off the click handler in the given scope. It receives setBusy and
                // setResetDialogOpen because this handler sets busy to true but leaves the dialog
                // state to the reset.
                resetLearningRecords(
                    appState = appState,
                    pendingReset = pendingReset,
                    restoreSaveKey = restoreSaveKey,
                    language = language,
                    setStatusMessage = setStatusMessage,
                    setErrorMessage = setErrorMessage,
                    setResetDialogOpen = setResetDialogOpen,
                    setBusy = setBusy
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
    // Cancel only clears the pending reset and does not call setResetDialogOpen.
    TextButton(onClick = { setPendingReset(null) }) { Text(strings.cancel) }
}

private fun dismissSignOutDialog(setSignOutDialogOpen: (Boolean) -> Unit) {
    setSignOutDialogOpen(false)
}

@Composable
private fun SignOutTitle(language: String?) =
    Text(tr(language, "Sign out?", "退出当前账号？", "¿Cerrar sesión?"))

@Composable
private fun SignOutBody(language: String?) = Text(
    tr(
        language,
        "This removes the saved session and unlocked message key from this device.",
        "本机保存的登录状态与私信解锁密钥将被清除。",
        "Elimina la sesión guardada y la clave de mensajes de este dispositivo."
    )
)
