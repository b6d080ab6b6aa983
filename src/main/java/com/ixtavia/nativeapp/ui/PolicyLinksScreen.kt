/*
 * Shows a screen of policy, help and download links, with a sign-out action for a signed-in user.
 * Every row passes a path to the private open helper, which builds a URL on site.example from the
 * locale's path prefix plus that path and opens it with a view intent. Labels come from stringsFor
 * or from tr, which takes English, Chinese and Spanish text and uses state.locale to choose. The
 * sign-out button only sets a remembered flag. While that flag is true, a confirmation dialog is
 * shown whose confirm button runs signOut in a coroutine and then calls onBack.
 */
package com.ixtavia.nativeapp.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.ixtavia.nativeapp.AppState
import com.ixtavia.nativeapp.data.localePathPrefix
import kotlinx.coroutines.launch

@Composable
fun PolicyLinksScreen(state: AppState, onBack: () -> Unit) {
    val locale = state.locale
    val s = stringsFor(locale)
    val colors = axThemeColors
    val context = LocalContext.current
    // The coroutine started by the confirm button runs in this scope, which is tied to this
    // composable's place in the composition.
    val scope = rememberCoroutineScope()
    // Remembered so the dialog's open state survives recomposition. Dismissal and cancel reset it
    // to false, and it is also handed to signOut.
    val confirmLogout = remember { mutableStateOf(false) }

    Column(Modifier.fillMaxSize().background(colors.canvas)) {
        AxTopBar(tr(locale, "Policies & about", "政策与关于", "Políticas y acerca de"), backLabel = s.back, onBack = onBack)
        // Padding comes after verticalScroll in the chain, so the 20dp inset sits inside the
        // scrolled content and scrolls along with the rows.
        Column(
            Modifier
                .verticalScroll(rememberScrollState())
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // The first group holds the policy documents, and each of its paths sits under
            // /policies/.
            AccountGroup {
                AccountRow(
                    symbol = Icons.Filled.Info,
                    title = s.privacy,
                    subtitle = tr(locale, "How account and learning data are handled", "账号信息与学习数据的处理说明", "Cómo se gestionan los datos de cuenta y aprendizaje"),
                    onClick = { open(locale, context, "/policies/privacy") },
                )
                AccountDivider()
                AccountRow(
                    symbol = AppSymbols.article,
                    title = s.terms,
                    subtitle = tr(locale, "Service terms for IxtaVia", "使用 IxtaVia 的服务条款", "Condiciones de uso de IxtaVia"),
                    onClick = { open(locale, context, "/policies/terms") },
                )
                AccountDivider()
                AccountRow(
                    symbol = AppSymbols.sparkles,
                    title = tr(locale, "AI use disclosure", "AI 使用说明", "Declaración sobre uso de IA"),
                    subtitle = tr(locale, "How Ann and assessment models operate", "Ann 教学与测评模型的使用边界", "Cómo funcionan Ann y los modelos de evaluación"),
                    onClick = { open(locale, context, "/policies/ai-use") },
                )
                AccountDivider()
                AccountRow(
                    symbol = AppSymbols.forum,
                    title = tr(locale, "Community & UGC policy", "社区与用户内容规范", "Normas de contenido y comunidad"),
                    subtitle = tr(locale, "Rules for forum posts, comments, and media", "论坛发帖、评论与附件规范", "Reglas para publicaciones y comentarios"),
                    onClick = { open(locale, context, "/policies/ugc") },
                )
                AccountDivider()
                AccountRow(
                        symbol = AppSymbols.article,
                        title = tr(locale, "Copyright & DMCA", "版权与侵权申诉", "Derechos de autor y DMCA"),
                        subtitle = tr(locale, "Intellectual property and takedown notices", "知识产权保护与通知流程", "Propiedad intelectual y avisos"),
                        onClick = { open(locale, context, "/policies/dmca") },
                    )
            }
            // The second group mixes help and app links; only the about row's path is under
            // /policies/, while /tutorial and /download are not.
            AccountGroup {
                AccountRow(
                        symbol = AppSymbols.library,
                        title = tr(locale, "Platform tutorial", "使用指南", "Guía de uso"),
                        subtitle = tr(locale, "Walkthrough of lessons, forum, and tracking", "可视化课程、论坛与知识追踪指南", "Recorrido por lecciones, foro y seguimiento"),
                        onClick = { open(locale, context, "/tutorial") },
                    )
                AccountDivider()
                AccountRow(
                    symbol = Icons.Filled.Info,
                    title = s.about,
                    subtitle = tr(locale, "Operator identity and contact", "运营方信息与联系方式", "Identidad del operador y contacto"),
                    onClick = { open(locale, context, "/policies/about") },
                )
                AccountDivider()
                // The subtitle is a fixed string that bypasses tr, so it reads the same in every
                // locale.
                AccountRow(
                        symbol = AppSymbols.devices,
                        title = tr(locale, "Client downloads", "客户端版本", "Descargas"),
                        subtitle = "IxtaVia Android 0.7.0",
                        onClick = { open(locale, context, "/download") },
                    )
            }
            Text(
                tr(locale, "Policy documents open on site.example in your selected language.", "政策文档将在浏览器中按当前语言打开。", "Los documentos se abren en site.example en tu idioma."),
                color = colors.muted,
                style = MaterialTheme.typography.bodySmall,
            )
            // The sign-out button is composed only when state.user is non-null. Pressing it only
            // opens the confirmation dialog.
            if (state.user != null) {
                AxSecondaryButton(
                    s.signOut,
                    onClick = { confirmLogout.value = true },
                    modifier = Modifier.fillMaxWidth(),
                    danger = true,
                )
            }
        }
    }

    // The dialog is declared after the outer Column, so it appears over the screen whatever the
    // scroll position.
    if (confirmLogout.value) {
        // Dismissing the dialog by tapping outside it or pressing back has the same effect as
        // Cancel: the flag is cleared and nothing is signed out.
        AlertDialog(
            onDismissRequest = { confirmLogout.value = false },
            confirmButton = {
                TextButton(onClick = {
                    scope.launch {
                        // The dialog stays open while sign-out runs; the screen goes back after.
                        signOut(state, confirmLogout)
                        // onBack runs only after signOut returns, because both calls run in order
                        // inside one coroutine. If signOut throws, onBack is never reached.
                        onBack()
                    }
                }) { Text(s.signOut, color = colors.danger) }
            },
            dismissButton = { TextButton(onClick = { confirmLogout.value = false }) { Text(s.cancel) } },
            title = { Text(tr(locale, "Sign out?", "退出当前账号？", "¿Cerrar sesión?")) },
            text = {
                Text(
                    tr(
                        locale,
                        "This removes the saved session and unlocked message key from this device.",
                        "将清除本机保存的登录会话与已解锁的私信密钥。",
                        "Elimina la sesión guardada y la clave de mensajes de este dispositivo.",
                    ),
                )
            },
        )
    }
}

private fun open(locale: String, context: Context, path: String) {
    val url = "https://site.example${localePathPrefix(locale)}$path"
    // runCatching absorbs any exception from startActivity, for example when no app can handle the
    // view intent. In that case the tap does nothing and the screen keeps running.
    runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
}
