package com.ixtavia.nativeapp.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import com.ixtavia.nativeapp.AppState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

internal fun onNoOp() = Unit

internal fun createScreenState(): MutableState<String> = mutableStateOf("root")

private fun currentScreen(screen: MutableState<String>): String = screen.value

private fun isBusy(busy: MutableState<Boolean>): Boolean = busy.value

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

private fun isSheetVisible(visible: MutableState<Boolean>): Boolean = visible.value

private fun setSheetVisible(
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

// Applies the toggle only if the account it was requested for is still the signed-in one.
internal fun onNotificationsToggled(
    appState: AppState,
    language: String,
    pendingAccount: MutableState<String?>,
    message: MutableState<String?>,
    enabled: Boolean
) {
    // A null pending id means no request is outstanding, so nothing is applied even if the user id
    // is also null.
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
    // The pending id is cleared whether or not the toggle was applied, so a later result can't act
    // on this stale request.
    setPendingAccountId(pendingAccount, null)
}

internal fun onExportDocumentCreated(
    scope: CoroutineScope,
    appState: AppState,
    context: Context,
    language: String,
    exportJson: MutableState<String?>,
    strings: Strings,
    message: MutableState<String?>,
    tempUri: Uri?
) {
    // A null or non-content URI is ignored silently, and no export is started.
    if (tempUri == null || tempUri.scheme != "content") return
    scope.launch {
        exportSettingsFromUri(
            appState,
            context,
            tempUri,
            language,
            exportJson,
            strings,
            message
        )
    }
}

internal fun onImportDocumentOpened(
    scope: CoroutineScope,
    screen: MutableState<String>,
    exportJson: MutableState<String?>,
    error: MutableState<String?>,
    text: String,
    appState: AppState,
    context: Context,
    language: String,
    strings: Strings,
    tempUri: Uri?
) {
    // A null or non-content URI is ignored silently, and no import is started.
    if (tempUri == null || tempUri.scheme != "content") return
    scope.launch {
        importSettingsFromUri(
            screen,
            exportJson,
            error,
            text,
            appState,
            context,
            tempUri,
            language,
            strings
        )
    }
}

internal fun returnToRootFirst(screen: MutableState<String>) = setScreen(screen, "root")

internal fun returnToRootSecond(screen: MutableState<String>) = setScreen(screen, "root")

internal fun returnToRootThird(screen: MutableState<String>) = setScreen(screen, "root")

internal fun returnToRootFourth(screen: MutableState<String>) = setScreen(screen, "root")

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
    // A null id or a request already in flight returns without sending, so repeated taps are
    // dropped rather than queued.
    if (id == null || isBusy(busy)) return
    setBusy(busy, true)
    setMessage(error, null)
    scope.launch {
        runCatching {
            appState.api.accountRequest(
                id,
                path,
                method,
                payload
            )
            // The signed-in user may have changed while the request ran, so onSuccess and the
            // session refresh run only if it is still the same account.
            if (appState.user?.id == id) {
                onSuccess()
                appState.refreshSession()
            }
        }.onFailure {
            // A failure is shown only if the same account is still signed in, so one account's
            // error never appears under another.
            if (appState.user?.id == id) setMessage(error, it.message)
        }
        // Busy is cleared after both success and failure, because runCatching keeps the exception
        // from skipping this line.
        setBusy(busy, false)
    }
}

internal fun onBackPressed(
    onBack: () -> Unit,
    screen: MutableState<String>
) {
    // Any screen other than root goes straight back to root, not one step back.
    if (currentScreen(screen) == "root") onBack() else setScreen(screen, "root")
}
