/*
 * Shows the signed-in account's devices and lets the user rename one or sign it out, or sign out
 * older unnamed sessions. A LaunchedEffect keyed on the user id and a reload counter fetches the
 * device page. deviceRequest sends the PATCH or DELETE, refreshes the session and bumps the
 * counter so the list is fetched again. Screen state is remembered per user id, so switching
 * accounts discards it. Each async result is dropped when the current user no longer matches the
 * id captured at the start.
 */
package com.ixtavia.nativeapp.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ixtavia.nativeapp.AppState
import com.ixtavia.nativeapp.data.ForumJson
import java.net.URLEncoder
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable
fun DevicesScreen(state: AppState, onBack: () -> Unit) {
    val userId = state.user?.id
    val locale = state.locale
    val s = stringsFor(locale)
    val axColors = axThemeColors
    val scope = rememberCoroutineScope()
    // Holds the whole response: the "devices" array, the "current" device id and the "unmatched"
    // session count; null until the first load succeeds.
    var page by remember(userId) { mutableStateOf<JSONObject?>(null) }
    // Shared by loading and by mutations: it shows the progress bar, disables the row buttons and
    // makes deviceRequest return early, so only one mutation runs at a time.
    var busy by remember(userId) { mutableStateOf(false) }
    var error by remember(userId) { mutableStateOf<String?>(null) }
    // Only a trigger: each increment, for example 0 to 1 after a rename, changes a LaunchedEffect
    // key and restarts the fetch.
    var reload by remember { mutableIntStateOf(0) }
    var renaming by remember(userId) { mutableStateOf<JSONObject?>(null) }
    var renameText by remember(userId) { mutableStateOf("") }
    // Either a device id or the literal "unmatched" for older sessions; null hides the sign-out
    // dialog.
    var signingOut by remember(userId) { mutableStateOf<String?>(null) }

    // 加载设备列表。换账户即换 userId，旧结果与旧错误一并作废。
    LaunchedEffect(userId, reload) {
        // With no user nothing is fetched and page stays null, so the list shows only the intro
        // text.
        val uid = userId ?: return@LaunchedEffect
        busy = true
        // The live state.user is compared with the captured uid, so a response that arrives after
        // an account switch cannot fill the new account's screen.
        runCatching { state.api.accountRequest(uid, "/api/devices") }
            .onSuccess { if (state.user?.id == uid) page = it }
            .onFailure { if (state.user?.id == uid) error = it.message }
        busy = false
    }

    // 重命名与退出设备都先改服务端，再刷新本地会话与设备列表。
    fun deviceRequest(path: String, method: String, body: JSONObject = JSONObject()) {
        val uid = userId ?: return
        // Ignores taps while a load or another mutation is in flight.
        if (busy) return
        busy = true
        // Clears an earlier failure so it does not stay on screen while the new request runs.
        error = null
        scope.launch {
            runCatching {
                // If this throws, the session refresh and the reload are skipped and control goes
                // straight to onFailure.
                state.api.accountRequest(uid, path, method, body)
                // 已换号就不刷新会话，也不再刷新设备列表。
                if (state.user?.id == uid) {
                    state.refreshSession()
                    // Restarts the LaunchedEffect above, which fetches the updated list from the
                    // server.
                    reload += 1
                }
            }.onFailure {
                if (state.user?.id == uid) error = it.message
            }
            // Runs after both success and failure, because runCatching absorbs the exception.
            busy = false
        }
    }

    Column(modifier = Modifier.fillMaxSize().background(axColors.canvas)) {
        AxTopBar(
            title = tr(locale, "Devices", "登录设备", "Dispositivos"),
            onBack = onBack,
            backLabel = s.back,
        )
        if (busy) {
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth(), color = axColors.gold)
        }
        LazyColumn(
            contentPadding = PaddingValues(20.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            item {
                Text(
                    tr(
                        locale,
                        "Keep the sessions you recognize. Signing out a device ends its access to your account.",
                        "保留你认识的设备会话。退出设备会立即结束它对账号的访问。",
                        "Conserva las sesiones que reconozcas. Cerrar sesión en un dispositivo revoca su acceso.",
                    ),
                    color = axColors.muted,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            // Retry clears the message and bumps reload, which runs the same fetch as the initial
            // load.
            error?.let { message ->
                item {
                    FailureMessage(message, s.retry) {
                        error = null
                        reload += 1
                    }
                }
            }
            // Null before the first load or when the response has no "devices" array; then neither
            // the empty message nor the group is shown.
            val devices = page?.optJSONArray("devices")
            // The !busy check hides the empty message while a load or mutation is running.
            if (devices != null && devices.length() == 0 && !busy) {
                item {
                    EmptyMessage(
                        tr(locale, "No signed-in devices to show.", "暂无可显示的登录设备。", "No hay dispositivos con sesión activa."),
                    )
                }
            }
            if (devices != null && devices.length() > 0) {
                item {
                    AccountGroup {
                        // A divider goes between rows only, never above the first device.
                        for (index in 0 until devices.length()) {
                            if (index > 0) {
                                HorizontalDivider(modifier = Modifier.padding(start = 16.dp), color = axColors.line)
                            }
                            val device = devices.getJSONObject(index)
                            // getString needs every device to carry an "id"; this id is also what
                            // the rename and sign-out requests send.
                            val deviceId = device.getString("id")
                            // Marks the row whose id equals the page's "current" value with the
                            // "This device" badge.
                            val isCurrent = deviceId == page?.optString("current")
                            Column(
                                modifier = Modifier.fillMaxWidth().padding(16.dp),
                                verticalArrangement = Arrangement.spacedBy(6.dp),
                            ) {
                                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                                    // optString gives the text "null" for a JSON null, so both
                                    // that text and blank names fall back to "Unnamed device".
                                    val name = device.optString("name").takeUnless { it.isBlank() || it == "null" }
                                    Text(
                                        name ?: tr(locale, "Unnamed device", "未命名设备", "Dispositivo sin nombre"),
                                        color = axColors.ink,
                                        style = MaterialTheme.typography.titleMedium,
                                        modifier = Modifier.weight(1f),
                                    )
                                    if (isCurrent) {
                                        AxPillBadge(tr(locale, "This device", "当前设备", "Este dispositivo"), AxPillTone.Gold)
                                    }
                                }
                                // A missing lastSeenAt becomes 0 through optLong before it goes
                                // through epochToMillis and formatDate.
                                MetaText(tr(locale, "Last active: ", "最近活跃：", "Última actividad: ") + formatDate(ForumJson.epochToMillis(device.optLong("lastSeenAt"))))
                                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                                    // Pre-fills the dialog with the stored name, turning the text
                                    // "null" into an empty field; blank names are kept as they
                                    // are.
                                    TextButton(
                                        onClick = {
                                            renaming = device
                                            renameText = device.optString("name").takeUnless { it == "null" }.orEmpty()
                                        },
                                        enabled = !busy,
                                    ) {
                                        Text(tr(locale, "Rename", "重命名", "Renombrar"), color = axColors.inkSecondary)
                                    }
                                    // Stores the device id so the confirm dialog can build its
                                    // DELETE query.
                                    TextButton(
                                        onClick = { signingOut = device.getString("id") },
                                        enabled = !busy,
                                    ) {
                                        Text(tr(locale, "Sign out", "退出设备", "Cerrar sesión"), color = axColors.danger)
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // A missing page or missing "unmatched" key counts as 0, so the card appears only when
            // the server reports unlinked sessions.
            if ((page?.optInt("unmatched") ?: 0) > 0) {
                item {
                    AxFrameCard {
                        Text(
                            tr(locale, "Older sessions", "早期会话", "Sesiones anteriores"),
                            color = axColors.ink,
                            style = MaterialTheme.typography.titleMedium,
                        )
                        Spacer(modifier = Modifier.height(4.dp))
                        Text(
                            tr(
                                locale,
                                "Some sessions are not linked to a named device.",
                                "部分早期登录会话未关联具体设备名。",
                                "Algunas sesiones no están asociadas a un dispositivo.",
                            ),
                            color = axColors.muted,
                            style = MaterialTheme.typography.bodySmall,
                        )
                        Spacer(modifier = Modifier.height(10.dp))
                        // Uses the "unmatched" marker, which the confirm dialog turns into the
                        // unmatched=1 query instead of an id.
                        AxSecondaryButton(
                            tr(locale, "Sign out older sessions", "退出早期会话", "Cerrar sesiones anteriores"),
                            { signingOut = "unmatched" },
                            Modifier,
                            !busy,
                            true,
                        )
                    }
                }
            }
        }
    }

    // Input is capped at 80 characters as it is typed, and trimmed before sending. Save is enabled
    // only for non-blank text, so a name made only of spaces can never be sent.
    renaming?.let { device ->
        AlertDialog(
            onDismissRequest = { renaming = null },
            title = { Text(tr(locale, "Device name", "设备名称", "Nombre del dispositivo")) },
            text = {
                OutlinedTextField(
                    value = renameText,
                    onValueChange = { renameText = it.take(80) },
                    singleLine = true,
                )
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        renaming = null
                        deviceRequest("/api/devices", "PATCH", JSONObject().put("id", device.getString("id")).put("name", renameText.trim()))
                    },
                    // 名称不能为空。
                    enabled = renameText.isNotBlank(),
                ) { Text(tr(locale, "Save", "保存", "Guardar")) }
            },
            dismissButton = { TextButton(onClick = { renaming = null }) { Text(s.cancel) } },
        )
    }
    // Confirm closes the dialog first, then sends the DELETE. "unmatched" becomes "unmatched=1";
    // any other target is URL-encoded as an id, so "a b" is sent as "id=a+b".
    signingOut?.let { target ->
        AlertDialog(
            onDismissRequest = { signingOut = null },
            title = { Text(tr(locale, "Sign out this session?", "退出这个会话？", "¿Cerrar esta sesión?")) },
            text = { Text(tr(locale, "That device will need to sign in again. Your account and messages remain safe.", "该设备需要重新登录；你的账号与消息数据仍会保留。", "Ese dispositivo tendrá que volver a iniciar sesión.")) },
            confirmButton = {
                TextButton(
                    onClick = {
                        signingOut = null
                        deviceRequest("/api/devices?" + if (target == "unmatched") "unmatched=1" else "id=" + URLEncoder.encode(target, "UTF-8"), "DELETE")
                    },
                ) { Text(s.signOut, color = axColors.danger) }
            },
            dismissButton = { TextButton(onClick = { signingOut = null }) { Text(s.cancel) } },
        )
    }
}
