/*
 * Shows the signed-in user's publications and lets them read, edit, add a language to, change the
 * visibility of, or delete each one. ManagementScreen keeps all list state in remembers keyed by
 * the account id, so a different account starts fresh. It loads through a LaunchedEffect and hands
 * visibility changes and deletions to helpers that launch coroutines. Every request runs inside
 * serializedRequest, which holds a shared Mutex, toggles the busy flag and sends failures to
 * showFailure. While an edit or read target is set, the editor or reader replaces the list
 * entirely.
 */
package com.ixtavia.nativeapp.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ixtavia.nativeapp.AppState
import com.ixtavia.nativeapp.data.ApiException
import com.ixtavia.nativeapp.data.ManagedPublication
import com.ixtavia.nativeapp.data.ManagementApi
import java.text.DateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Renders the management list for the current account. A change of user id discards every piece of
 * state below except the refresh counter. Incrementing that counter is the single way to force a
 * reload.
 */
@Composable
fun ManagementScreen(
    state: AppState,
    onBack: () -> Unit,
    onSignIn: () -> Unit,
    onOpenLesson: (String) -> Unit = {},
    onOpenProfile: (String) -> Unit = {},
    onOpenPost: (String) -> Unit = {},
) {
    // A null id means signed out: the sign-in card shows instead of the list, and api stays null.
    val account = state.user?.id
    val locale = state.locale
    val copy = stringsFor(locale)
    val palette = axThemeColors
    // Rebuilt only when the account changes; a null client makes the load effect and both action
    // helpers return without doing anything.
    val api = remember(account) { account?.let { ManagementApi(state.api, it) } }
    // Keyed on the account, so after an account switch the list is empty, loaded is false and no
    // dialog, editor or reader carries over.
    val posts = remember(account) { mutableStateOf<List<ManagedPublication>>(emptyList()) }
    val canAddLanguages = remember(account) { mutableStateOf(false) }
    val loaded = remember(account) { mutableStateOf(false) }
    val busy = remember(account) { mutableStateOf(false) }
    val error = remember(account) { mutableStateOf<String?>(null) }
    val reading = remember(account) { mutableStateOf<String?>(null) }
    val editing = remember(account) { mutableStateOf<ManagementEdit?>(null) }
    val pending = remember(account) { mutableStateOf<ManagedPublication?>(null) }
    // Not keyed on the account; it only has to change value, e.g. going from 3 to 4 restarts the
    // load effect.
    val refresh = remember { mutableIntStateOf(0) }
    val scope = rememberCoroutineScope()
    // One lock per account shared by the load, visibility and delete requests, so they run one
    // after another instead of overlapping.
    val requests = remember(account) { Mutex() }

    // Restarts when the account, the refresh counter or the locale changes. Restarting cancels the
    // running load, and serializedRequest rethrows that cancellation rather than showing it as an
    // error.
    LaunchedEffect(account, refresh.intValue, locale) {
        val client = api ?: return@LaunchedEffect
        serializedRequest(requests, state, account, busy, error, locale) {
            loadManagedPublications(client, state, account, posts, canAddLanguages, loaded)
        }
    }

    // While an edit target is set, the editor takes the whole screen and the early return skips
    // this screen's BackHandler. Both exits clear the target and bump refresh so the list is
    // fetched again.
    editing.value?.let {
        NewPostScreen(
            state = state,
            onBack = { editing.value = null; refresh.intValue++ },
            onPublished = { editing.value = null; refresh.intValue++ },
            onSignIn = onSignIn,
            editPostId = it.id,
            language = it.language,
        )
        return
    }

    // Same pattern for reading: the reader replaces the list, and closing it triggers a reload.
    reading.value?.let {
        NativeReaderScreen(
            state = state,
            postId = it,
            onBack = { reading.value = null; refresh.intValue++ },
            onSignIn = onSignIn,
            onOpenLesson = onOpenLesson,
            onOpenProfile = onOpenProfile,
            onOpenPost = onOpenPost,
        )
        return
    }

    // Registered only when neither the editor nor the reader is showing, because of the early
    // returns above.
    BackHandler(onBack = onBack)
    Column(Modifier.fillMaxSize().background(palette.canvas)) {
        AxTopBar(
            tr(locale, "Publications", "发表管理", "Publicaciones"),
            onBack = onBack,
            backLabel = copy.back,
            trailing = {
                if (account != null) IconButton(onClick = { refresh.intValue++ }, enabled = !busy.value) {
                    Icon(Icons.Filled.Refresh, copy.refresh, tint = palette.muted)
                }
            },
        )
        if (busy.value) LinearProgressIndicator(
            Modifier.fillMaxWidth(),
            color = palette.gold,
        )
        // Signed out: no client exists, so only the prompt and sign-in button are offered.
        if (account == null) AxFrameCard(Modifier.padding(20.dp)) {
            Text(
                tr(locale, "Sign in to manage your publications.", "登录后管理自己发表的内容。",
                    "Inicia sesión para gestionar tus publicaciones."),
                color = palette.inkSecondary,
                style = MaterialTheme.typography.bodyMedium,
            )
            Spacer(Modifier.height(14.dp))
            AxPrimaryButton(copy.signIn, onSignIn)
        } else {
            LazyColumn(
                contentPadding = PaddingValues(20.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                // The error sits at the top of the list. Retry ignores taps while busy for the
                // same reason the toolbar button is disabled.
                error.value?.let {
                    item {
                        FailureMessage(it, copy.retry, { if (!busy.value) refresh.intValue++ })
                    }
                }
                // Gated on loaded so the empty message does not flash before the first load
                // finishes.
                if (loaded.value && posts.value.isEmpty()) item {
                    EmptyMessage(tr(locale, "You have not published anything yet.", "你还没有发表内容。",
                        "Aún no has publicado nada."))
                }
                // Keyed by id so each card keeps its own menu state when the list changes. Edit
                // opens Chinese when the publication has "zh", otherwise "en"; e.g. languages
                // ["en", "zh"] gives "zh".
                items(posts.value, key = { it.id }) { item ->
                    ManagedPublicationCard(
                        post = item, locale = locale, busy = busy.value,
                        canAddLanguages = canAddLanguages.value,
                        onRead = { reading.value = item.id },
                        onEdit = {
                            editing.value = ManagementEdit(
                                item.id,
                                if ("zh" in item.languages) "zh" else "en",
                            )
                        },
                        onLanguage = { editing.value = ManagementEdit(item.id, it) },
                        onVisibility = { changeVisibility(api, scope, busy, error, state, account, posts, requests, locale, item, it) },
                        onDelete = { pending.value = item },
                    )
                }
            }
        }
    }
    // Deletion needs confirmation. pending is cleared before remove runs so the dialog closes at
    // once, and confirm is disabled while another request is in flight.
    pending.value?.let { item ->
        AlertDialog(
            onDismissRequest = { pending.value = null },
            title = { Text(tr(locale, "Delete this publication?", "删除这篇内容？",
                "¿Eliminar esta publicación?")) },
            text = { Text(tr(locale, "This also removes its comments and cannot be undone.",
                "相关评论也会被删除，此操作无法撤销。",
                "También eliminará sus comentarios y no se puede deshacer.")) },
            confirmButton = {
                TextButton(
                    enabled = !busy.value,
                    onClick = {
                        pending.value = null
                        remove(api, scope, busy, error, state, account, posts, requests, locale, item)
                    },
                ) { Text(tr(locale, "Delete", "删除", "Eliminar"), color = palette.danger) }
            },
            dismissButton = { TextButton(onClick = { pending.value = null }) { Text(copy.cancel) } },
        )
    }
}

/**
 * Chooses the error text. An ApiException with status 404, 405 or 501 gets the not-available
 * message. Any other exception with a non-blank message shows that message, e.g. status 500 with
 * "Server error". A blank or missing message falls back to the connection hint.
 */
private fun showFailure(
    state: AppState,
    account: String?,
    locale: String,
    error: MutableState<String?>,
    failure: Throwable,
) {
    // A failure that arrives after sign-out or an account switch is dropped instead of being
    // written into the screen.
    if (state.user?.id != account) return
    error.value = (failure as? ApiException)?.let {
        if (it.status == 404 || it.status == 405 || it.status == 501) tr(locale,
            "Publication management is not available on this server yet.",
            "当前服务器尚未提供发表管理。",
            "La gestión de publicaciones aún no está disponible.")
        else failure.message?.takeIf(String::isNotBlank)
    } ?: failure.message?.takeIf(String::isNotBlank) ?: tr(locale,
        "Management needs a connection. Retry when online.",
        "发表管理需要联网，请连接后重试。",
        "La gestión requiere conexión.")
}

/**
 * Runs one request under the account's lock. It rechecks the account after acquiring the lock,
 * because a queued request may wake up after the user changed. It then marks busy, clears the old
 * error and runs the block.
 */
private suspend fun serializedRequest(
    requests: Mutex,
    state: AppState,
    account: String?,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    locale: String,
    block: suspend () -> Unit,
) = requests.withLock {
    if (state.user?.id != account) return@withLock
    busy.value = true
    error.value = null
    try {
        block()
    } catch (failure: CancellationException) {
        throw failure
    } catch (failure: Exception) {
        showFailure(state, account, locale, error, failure)
    } finally {
        // Busy is cleared only for the same account, matching the guard on entry.
        if (state.user?.id == account) busy.value = false
    }
}

/**
 * Starts a visibility change. busy is set synchronously before launching, so a second tap in the
 * same frame is rejected by the busy check before any coroutine exists; serializedRequest sets it
 * again once the lock is held.
 */
internal fun changeVisibility(
    api: ManagementApi?,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    state: AppState,
    account: String?,
    posts: MutableState<List<ManagedPublication>>,
    requests: Mutex,
    locale: String,
    publication: ManagedPublication,
    visibility: String,
) {
    val client = api ?: return
    // Also covers a load in progress, since loads hold busy for their whole duration.
    if (busy.value) return
    busy.value = true
    error.value = null
    scope.launch {
        serializedRequest(requests, state, account, busy, error, locale) {
            applyVisibilityChange(client, publication, visibility, state, account, posts)
        }
    }
}

/**
 * Starts a deletion with the same synchronous busy guard and serialized execution as
 * changeVisibility.
 */
private fun remove(
    api: ManagementApi?,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    state: AppState,
    account: String?,
    posts: MutableState<List<ManagedPublication>>,
    requests: Mutex,
    locale: String,
    publication: ManagedPublication,
) {
    val client = api ?: return
    if (busy.value) return
    busy.value = true
    error.value = null
    scope.launch {
        serializedRequest(requests, state, account, busy, error, locale) {
            ManagementRemoveAction(publication, client, state, account, posts)()
        }
    }
}

/**
 * One publication card. Every control is disabled while busy, and the two menus keep their open
 * state locally.
 */
@Composable
internal fun ManagedPublicationCard(
    post: ManagedPublication,
    locale: String,
    busy: Boolean,
    canAddLanguages: Boolean,
    onRead: () -> Unit,
    onEdit: () -> Unit,
    onLanguage: (String) -> Unit,
    onVisibility: (String) -> Unit,
    onDelete: () -> Unit,
) {
    val palette = axThemeColors
    val visibilityMenu = remember { mutableStateOf(false) }
    val languageMenu = remember { mutableStateOf(false) }
    // Date formatting follows the app language: "zh" uses Chinese, "es" Spanish and anything else
    // English.
    val dateLocale = when (locale) {
        "zh" -> Locale.CHINESE
        "es" -> Locale.forLanguageTag("es")
        else -> Locale.ENGLISH
    }
    AxFrameCard(contentPadding = PaddingValues(18.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            AxPillBadge(
                if (post.kind == "article") tr(locale, "ARTICLE", "长文", "ARTÍCULO") else tr(locale, "POST", "帖子", "PUBLICACIÓN"),
                AxPillTone.Neutral,
            )
            if (post.pinned) {
                Spacer(Modifier.width(8.dp))
                Icon(AppSymbols.pin, null, modifier = Modifier.size(14.dp), tint = palette.gold)
            }
            Spacer(Modifier.weight(1f))
            // createdAt is passed to Date, which reads it as milliseconds since the epoch.
            MetaText(
                DateFormat.getDateInstance(DateFormat.MEDIUM, dateLocale)
                    .format(Date(post.createdAt)),
            )
        }
        Spacer(Modifier.height(10.dp))
        Text(
            post.title(locale),
            style = MaterialTheme.typography.titleMedium,
            color = palette.ink,
            modifier = Modifier.fillMaxWidth().clickable(enabled = !busy, onClick = onRead),
        )
        Spacer(Modifier.height(6.dp))
        // Every language code other than "zh" is labelled English. e.g. ["en", "zh"] with an edit
        // in the English locale reads "English · Chinese · Edited".
        MetaText(
            post.languages.joinToString(" · ") {
                if (it == "zh") tr(locale, "Chinese", "中文", "Chino")
                else tr(locale, "English", "英文", "Inglés")
            } + if (post.editedAt != null) tr(locale, " · Edited", " · 已编辑", " · Editado") else "",
        )
        Spacer(Modifier.height(4.dp))
        MetaText(
            tr(
                locale,
                "${post.comments} replies · ${post.likes} likes · ${post.views} views",
                "${post.comments} 评论 · ${post.likes} 赞 · ${post.views} 阅读",
                "${post.comments} respuestas · ${post.likes} me gusta · ${post.views} vistas",
            ),
        )
        Spacer(Modifier.height(14.dp))
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box {
                AxSecondaryButton(
                    visibilityLabel(locale, post.visibility),
                    onClick = { visibilityMenu.value = true },
                    enabled = !busy,
                )
                DropdownMenu(
                    expanded = visibilityMenu.value,
                    onDismissRequest = { visibilityMenu.value = false },
                ) {
                    // The three options are fixed and the current one gets a check mark. Choosing
                    // the current value still calls onVisibility.
                    listOf("public", "friends", "private").forEach { visibility ->
                        DropdownMenuItem(
                            text = {
                                Text(
                                    visibilityLabel(locale, visibility) +
                                        if (visibility == post.visibility) " ✓" else "",
                                )
                            },
                            onClick = { visibilityMenu.value = false; onVisibility(visibility) },
                        )
                    }
                }
            }
            AxSecondaryButton(
                tr(locale, "Edit", "编辑", "Editar"),
                onEdit,
                enabled = !busy,
            )
            // Shown only when both the publication and the account-wide flag allow adding a
            // language.
            if (post.canAddLanguage && canAddLanguages) Box {
                TextButton(enabled = !busy, onClick = { languageMenu.value = true }) {
                    Text(tr(locale, "+ Language", "+ 语言", "+ Idioma"), color = palette.gold)
                }
                DropdownMenu(
                    expanded = languageMenu.value,
                    onDismissRequest = { languageMenu.value = false },
                ) {
                    // Each missing language opens the editor in that language; "en" is labelled
                    // English and every other code Chinese.
                    post.missingLanguages.forEach { language ->
                        DropdownMenuItem(
                            text = {
                                Text(
                                    if (language == "en") tr(locale, "English", "英文", "Inglés")
                                    else tr(locale, "Chinese", "中文", "Chino"),
                                )
                            },
                            onClick = { languageMenu.value = false; onLanguage(language) },
                        )
                    }
                }
            }
            Spacer(Modifier.weight(1f))
            // This only marks the publication for the confirmation dialog; nothing is deleted yet.
            IconButton(onClick = onDelete, enabled = !busy) {
                Icon(Icons.Filled.Delete, tr(locale, "Delete", "删除", "Eliminar"), tint = palette.danger)
            }
        }
    }
}

/**
 * Null or unrecognised values fall through to the Public label.
 */
private fun visibilityLabel(locale: String, value: String?): String =
    when (value) {
        "friends" -> tr(locale, "Friends", "好友可见", "Amigos")
        "private" -> tr(locale, "Only me", "仅自己可见", "Solo yo")
        else -> tr(locale, "Public", "公开", "Público")
    }
