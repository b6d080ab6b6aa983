package com.ixtavia.nativeapp.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ixtavia.nativeapp.AppState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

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
    // Disabled while signed out; otherwise a pending permission request would record a null user.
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
                    // Turning notifications off never needs the runtime permission, so it takes
                    // effect at once.
                    appState.enableNotifications(false)
                } else if (Build.VERSION.SDK_INT >= 33 &&
                    context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
                    PackageManager.PERMISSION_GRANTED
                ) {
                    // Remember who asked, then request the runtime permission; the result enables notifications.
                    pendingNotificationUser.value = userId
                    // POST_NOTIFICATIONS is only a runtime permission from API 33; on older
                    // releases the else branch enables notifications directly.
                    launcher.launch(Manifest.permission.POST_NOTIFICATIONS)
                } else {
                    appState.enableNotifications(true)
                }
            }
        },
    )
    // Explains why the switch above is disabled when nobody is signed in.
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

@Composable
private fun ColumnScope.PrivacySettings(
    lang: String,
    appState: AppState,
    userId: String?,
    busy: MutableState<Boolean>,
    errorMessage: MutableState<String>,
    scope: CoroutineScope,
    followers: MutableState<Boolean>,
    following: MutableState<Boolean>,
    emailAnnouncements: MutableState<Boolean?>,
    loaded: MutableState<Boolean>,
) {
    // Every privacy switch is disabled while busy is true, so only one account request can be
    // started from here at a time.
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
                // Nothing local is updated here; the switch reads friendSearchHidden from
                // appState.user, so it shows the new value only once that user changes.
                changeAccountSetting(userId, scope, busy, errorMessage, appState, "/api/account/privacy", "POST", body)
            }
        },
    )
    AccountDivider()
    // Both follow switches stay disabled until loaded is true, because each request includes the
    // other switch's value. Before loading, that value would not come from the account.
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
                // PATCH sends both flags, so the current followers flag goes along to keep it
                // unchanged. It is read from the state holder at tap time, not captured when the
                // lambda was remembered. The switch's own state only changes when the trailing
                // lambda sets it.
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
                // Mirror of the following switch: the current following flag is sent so this
                // request changes only the followers flag.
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
                // Like the search switch, the shown value comes from
                // appState.user.hideOtherLanguage, not from local state.
                changeAccountSetting(userId, scope, busy, errorMessage, appState, "/api/account/locale", "POST", body)
            }
        },
    )
    AccountDivider()
    // A null value means the setting is unknown. The switch then shows off and stays disabled, so
    // no request is sent based on a guessed value.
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
                val body = JSONObject().put("emailAnnouncements", checked)
                changeAccountSetting(
                    userId, scope, busy, errorMessage, appState,
                    "/api/account/announcement-email", "POST", body,
                ) {
                    emailAnnouncements.value = checked
                }
            }
        },
    )
}
