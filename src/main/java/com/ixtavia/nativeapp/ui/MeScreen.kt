/*
 * Builds the signed-in or guest "Me" hub from AppState: an identity card, an optional guest-record
 * import prompt, a two-by-two grid of entry tiles, and a learning library with three tabs. A
 * course catalog is read from bundled assets, and a second catalog is fetched online by a
 * LaunchedEffect that also loads the server profile. The two catalogs are merged by course id so
 * library rows can turn learning records into titled, tappable lessons. Navigation stays with the
 * caller through the callback parameters, and the screen itself only launches the refresh and
 * guest-import actions in its own coroutine scope.
 */
package com.ixtavia.nativeapp.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.BiasAlignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.ixtavia.nativeapp.AppState
import com.ixtavia.nativeapp.data.AccountProfile
import com.ixtavia.nativeapp.data.Course
import com.ixtavia.nativeapp.data.ForumJson
import com.ixtavia.nativeapp.data.ProfileBanner
import kotlinx.coroutines.launch

/**
 * The Entry tiles that need an account call onSignIn instead of their own callback when state.user
 * is null, so callers can expect onOpenFriends, onOpenManagement and onOpenTracking only for a
 * signed-in user.
 */
@Composable
fun MeScreen(
    state: AppState,
    unreadMessages: Int,
    onSignIn: () -> Unit,
    onOpenMessages: () -> Unit,
    onOpenSettings: () -> Unit,
    onOpenFriends: () -> Unit,
    onEditProfile: () -> Unit,
    onOpenPublicProfile: (String) -> Unit,
    onOpenLesson: (Course) -> Unit,
    onOpenManagement: () -> Unit,
    onOpenTracking: () -> Unit,
) {
    val language = state.locale
    val strings = stringsFor(language)
    val context = LocalContext.current
    val ax = axThemeColors
    val scope = rememberCoroutineScope()
    // Keyed on the user id, so signing out or switching accounts drops the old profile to null,
    // and the card shows state.user fields until the new fetch lands.
    var serverProfile by remember(state.user?.id) { mutableStateOf<AccountProfile?>(null) }
    // Only "zh" gets its own asset, so any other locale, such as "es", reads catalog/en.json. If
    // the asset is missing or fails to parse, runCatching falls back to the offline catalog, or to
    // an empty list when state.offline is null.
    val catalog = remember(language) {
        val name = if (language == "zh") "zh" else "en"
        runCatching { context.assets.open("catalog/$name.json").use { ForumJson.courses(it.bufferedReader().readText(), language == "zh") } }
            .getOrDefault(state.offline?.catalog(language).orEmpty())
    }
    // Reset to empty on a language change, so courses fetched for the previous locale never mix
    // into the new one.
    var onlineCatalog by remember(language) { mutableStateOf<List<Course>>(emptyList()) }
    // Saved across recreation, with 0 for recent, 1 for saved and 2 for completed, matching the
    // when expressions further down.
    var libraryTab by rememberSaveable { mutableIntStateOf(0) }
    // The MutableState object itself is kept so it can be handed to the import action, while
    // guestImportBusy below reads and writes the same state by delegation.
    val importingGuest = remember { mutableStateOf(false) }
    var guestImportBusy by importingGuest
    // Restarts whenever the user id or language changes and cancels any run still in flight. The
    // steps run in order: sync, profile, then courses. Each network call is wrapped on its own, so
    // a failed profile request still lets the course fetch run.
    LaunchedEffect(state.user?.id, language) {
        state.syncLearning()
        val requestUser = state.user?.id
        if (requestUser != null) {
            runCatching {
                AccountProfile.from(state.api.accountRequest(requestUser, "/api/profile"))
            }.onSuccess {
                // The account may have changed while the request was pending, so the result is
                // stored only if it still belongs to the user it was requested for.
                if (state.user?.id == requestUser) serverProfile = it
            }
        }
        runCatching { state.api.courses() }.onSuccess {
            // The same guard applies to locale: a list fetched for an older language is dropped.
            if (state.locale == language) onlineCatalog = it
        }
    }
    // associateBy keeps the last entry for a duplicate id, so an online course replaces a bundled
    // course with the same id.
    val courses = remember(catalog, onlineCatalog) { (catalog + onlineCatalog).associateBy { it.id } }
    val records = state.learningRecords.values
    // Records never opened have openedAt 0 and are left out of recent. Each list is sorted newest
    // first by its own timestamp and capped at 100 entries.
    val recent = remember(records) { records.filter { it.openedAt > 0 }.sortedByDescending { it.openedAt }.take(100) }
    val saved = remember(records) { records.filter { it.bookmarked }.sortedByDescending { it.bookmarkedAt }.take(100) }
    val completed = remember(records) { records.filter { it.completed }.sortedByDescending { it.completedAt }.take(100) }

    // Only the inner column scrolls, so the top bar with the settings button stays fixed.
    Column(Modifier.fillMaxSize().background(ax.canvas)) {
        AxTopBar(strings.me) {
            IconButton(onClick = onOpenSettings) {
                Icon(Icons.Filled.Settings, tr(language, "Settings", "设置", "Ajustes"), tint = ax.ink)
            }
        }
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(start = 20.dp, top = 4.dp, end = 20.dp, bottom = 32.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp),
        ) {
            // Identity card: banner, avatar, name and account actions.
            AxFrameCard(contentPadding = PaddingValues(0.dp)) {
                // The banner is 104dp tall and the column starts 70dp down, so the 66dp avatar
                // spans 70 to 136dp and overlaps the bottom 34dp of the banner.
                Box(Modifier.fillMaxWidth()) {
                    ProfileBannerBox(serverProfile?.banner)
                    Column(Modifier.fillMaxWidth().padding(start = 18.dp, top = 70.dp, end = 18.dp, bottom = 18.dp)) {
                        // The border uses the same color as the background, which makes a solid
                        // ring around the avatar, drawn at size 60 inside the 66dp circle.
                        Box(
                            Modifier.size(66.dp).clip(CircleShape).background(ax.core)
                                .border(3.dp, ax.core, CircleShape),
                            contentAlignment = Alignment.Center,
                        ) { AccountAvatar(serverProfile?.name ?: state.user?.name ?: "A",
                            serverProfile?.avatarUrl ?: state.user?.avatarUrl, 60) }
                        Spacer(Modifier.height(10.dp))
                        if (state.user == null) {
                            Text(tr(language, "Your learning studio", "你的学习空间", "Tu estudio de aprendizaje"), style = MaterialTheme.typography.headlineSmall, color = ax.ink)
                            Spacer(Modifier.height(4.dp))
                            Text(strings.signInHint, style = MaterialTheme.typography.bodySmall, color = ax.muted)
                            Spacer(Modifier.height(14.dp))
                            AxPrimaryButton(tr(language, "Sign in or create account", "登录或注册账号", "Iniciar sesión o crear cuenta"), onClick = onSignIn, modifier = Modifier.fillMaxWidth())
                        } else {
                            // A blank server name or handle counts as missing, so the locally
                            // stored user value is shown instead of an empty line.
                            val name = serverProfile?.name?.ifBlank { null } ?: state.user!!.name
                            val handle = serverProfile?.handle?.ifBlank { null } ?: state.user!!.handle
                            // A server uid of 0 or less counts as missing. The UID badge below
                            // appears only when the chosen uid is positive.
                            val uid = serverProfile?.uid?.takeIf { it > 0 } ?: state.user!!.uid
                            // The account shows as verified if either the server profile or the
                            // local user says so.
                            val verified = serverProfile?.verified == true || state.user?.verified == true
                            val verification = serverProfile?.verification ?: state.user?.verification
                            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                                Text(name, style = MaterialTheme.typography.headlineSmall, color = ax.ink)
                                if (verified) Icon(AppSymbols.verified, null, tint = ax.gold, modifier = Modifier.size(18.dp))
                            }
                            Spacer(Modifier.height(4.dp))
                            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                if (!handle.isNullOrBlank()) Text("@$handle", style = MaterialTheme.typography.bodyMedium, color = ax.gold)
                                if (uid > 0) AxPillBadge("UID $uid", AxPillTone.Mono)
                            }
                            if (!verification.isNullOrBlank()) {
                                Spacer(Modifier.height(6.dp))
                                AxPillBadge(verification, AxPillTone.Gold, AppSymbols.verified)
                            }
                            Spacer(Modifier.height(14.dp))
                            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                                AxPrimaryButton(tr(language, "Edit profile", "编辑资料", "Editar perfil"), onClick = onEditProfile, modifier = Modifier.weight(1f))
                                // The public-view button is offered only when there is a handle,
                                // because the handle is what onOpenPublicProfile receives.
                                if (!handle.isNullOrBlank()) {
                                    AxSecondaryButton(tr(language, "Public view", "公开主页", "Vista pública"), onClick = { onOpenPublicProfile(handle) }, modifier = Modifier.weight(1f))
                                }
                            }
                        }
                    }
                }
            }

            // The retry banner stays visible for as long as sessionError is non-null. The refresh
            // action runs in this composition's scope and is cancelled if the screen leaves.
            state.sessionError?.let {
                FailureMessage(strings.accountUnavailable, strings.retry) { scope.launch(block = MeRefreshSessionAction(state)) }
            }
            // The import offer appears only to a signed-in user who also has guest records on the
            // device.
            if (state.user != null && state.guestLearningCount > 0) {
                AxFrameCard(contentPadding = PaddingValues(16.dp)) {
                    Text(
                        tr(language, "Import ${state.guestLearningCount} offline guest record(s) to this account?", "发现本机有 ${state.guestLearningCount} 条访客学习记录，是否导入当前账号？", "¿Importar ${state.guestLearningCount} registro(s) de invitado a esta cuenta?"),
                        color = ax.ink, style = MaterialTheme.typography.bodyMedium
                    )
                    Spacer(Modifier.height(10.dp))
                    // The button is disabled while an import runs so a second tap cannot start
                    // another one. The action re-enables it even if the import fails.
                    AxSecondaryButton(if (guestImportBusy) strings.loading else tr(language, "Import guest records", "导入到当前账号", "Importar registros"), onClick = {
                        guestImportBusy = true
                        scope.launch(block = MeImportGuestLearningAction(state, importingGuest))
                    }, enabled = !guestImportBusy)
                }
            }

            // Quick entry grid: messages, friends, publications and tracking.
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // The tiles share each row by equal weight, giving two columns.
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Messages is the only tile not gated on sign-in, and it is the only one given
                    // a badge count.
                    QuickGridTile(AppSymbols.forum, strings.messages,
                        tr(language, "Encrypted DMs", "私信与通知", "Privados y avisos"),
                        badge = unreadMessages, modifier = Modifier.weight(1f), onClick = onOpenMessages)
                    QuickGridTile(Icons.Filled.Person, tr(language, "Friends", "好友", "Amigos"),
                        tr(language, "Connections", "查找与请求", "Conexiones"),
                        modifier = Modifier.weight(1f), onClick = { if (state.user == null) onSignIn() else onOpenFriends() })
                }
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    QuickGridTile(AppSymbols.article, tr(language, "Publications", "发表管理", "Publicaciones"),
                        tr(language, "Posts & visibility", "内容与可见性", "Contenido"),
                        modifier = Modifier.weight(1f), onClick = { if (state.user == null) onSignIn() else onOpenManagement() })
                    // A signed-in user with tracking turned off is sent to settings, where it can
                    // be turned on, rather than to an empty tracking screen.
                    QuickGridTile(AppSymbols.sparkles, tr(language, "Tracking", "知识追踪", "Seguimiento"),
                        tr(language, "Ask Ann · Mastery", "Ann 教学与测评", "Ask Ann · Nivel"),
                        modifier = Modifier.weight(1f), onClick = {
                            if (state.user == null) onSignIn()
                            else if (state.trackingEnabled) onOpenTracking()
                            else onOpenSettings()   // tracking is off: open settings instead
                        })
                }
            }

            // Learning library with recent / saved / completed tabs.
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                Text(tr(language, "LEARNING LIBRARY", "学习库", "BIBLIOTECA"), style = MaterialTheme.typography.labelSmall, color = ax.muted)
            }
            // This shadows the outer records with the list for the selected tab. Any value other
            // than 1 or 2 falls back to recent.
            val records = when (libraryTab) { 1 -> saved; 2 -> completed; else -> recent }
            val empty = when (libraryTab) { 1 -> strings.savedEmpty; 2 -> tr(language, "No completed lessons yet.", "还没有标记已完成的课程。", "Aún no hay lecciones completadas."); else -> strings.recentEmpty }
            // Counts come from the capped lists, so a tab label never shows more than 100 even if
            // more records exist.
            AxSegmentedRow(
                options = listOf(0 to "${strings.recent} (${recent.size})", 1 to "${strings.saved} (${saved.size})", 2 to "${strings.completed} (${completed.size})"),
                selected = libraryTab, onSelect = { libraryTab = it },
            )
            AxFrameCard(contentPadding = PaddingValues(0.dp)) {
                if (records.isEmpty()) {
                    Text(empty, color = ax.muted, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.padding(18.dp))
                } else {
                    // A divider is drawn only between rows, never above the first one.
                    records.forEachIndexed { index, record ->
                        if (index > 0) HorizontalDivider(color = ax.line, modifier = Modifier.padding(start = 16.dp))
                        // A record whose modelId is in neither catalog still gets a row. It shows
                        // the raw modelId and has clicks disabled, since there is no Course to
                        // open.
                        val course = courses[record.modelId]
                        Row(
                            Modifier.fillMaxWidth().clickable(enabled = course != null) { course?.let(onOpenLesson) }.padding(horizontal = 16.dp, vertical = 14.dp),
                            verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)
                        ) {
                            Column(Modifier.weight(1f)) {
                                Text(course?.displayTitle(language) ?: record.modelId, color = ax.ink, style = MaterialTheme.typography.titleSmall, maxLines = 1, overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis)
                                // The discipline line needs catalog data, so it is left out for
                                // records that have no matching course.
                                if (course != null) Text(sectionLabel(language, course.discipline, strings.all), style = MaterialTheme.typography.bodySmall, color = ax.muted)
                            }
                            if (record.bookmarked) Icon(AppSymbols.bookmark, null, tint = ax.gold, modifier = Modifier.size(15.dp))
                            if (record.completed) Icon(AppSymbols.checkCircle, null, tint = ax.ok, modifier = Modifier.size(15.dp))
                            Icon(AppSymbols.arrow, null, tint = ax.muted, modifier = Modifier.size(15.dp))
                        }
                    }
                }
            }
        }
    }
}

/** One tappable tile of the Me hub grid; `badge` shows a gold unread count, capped at "99+". */
@Composable
private fun QuickGridTile(
    icon: androidx.compose.ui.graphics.vector.ImageVector,
    title: String,
    subtitle: String,
    badge: Int = 0,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // The tile's whole card is the click target. The icon and badge sit on one row at opposite
    // ends, with the title and subtitle cut to one line each below.
    val ax = axThemeColors
    AxFrameCard(modifier, contentPadding = PaddingValues(14.dp), onClick = onClick) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            AxTileIcon(icon, size = 34.dp)
            // A 999dp corner radius on the small Surface turns it into a pill. A zero or negative
            // badge draws nothing, and 150 shows as "99+".
            if (badge > 0) Surface(shape = RoundedCornerShape(999.dp), color = ax.gold) {
                Text(if (badge > 99) "99+" else "$badge", Modifier.padding(horizontal = 7.dp, vertical = 2.dp),
                    color = Color.White, style = MaterialTheme.typography.labelSmall)
            }
        }
        Spacer(Modifier.height(10.dp))
        Text(title, color = ax.ink, style = MaterialTheme.typography.titleSmall,
            maxLines = 1, overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis)
        Text(subtitle, color = ax.muted, style = MaterialTheme.typography.bodySmall,
            maxLines = 1, overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis)
    }
}

// The top of a profile card: the banner at its focus point over the gold wash, or the wash alone.
@Composable
internal fun ProfileBannerBox(banner: ProfileBanner?) {
    // Also used outside this file. The gradient is always painted, so a profile with no banner, or
    // an image not yet shown, still gets a colored header.
    val ax = axThemeColors
    Box(
        Modifier.fillMaxWidth().height(104.dp)
            .clip(RoundedCornerShape(topStart = 14.dp, topEnd = 14.dp))
            .background(Brush.linearGradient(listOf(ax.goldSoft, ax.tray))),
    ) {
        // Maps the banner's x and y from 0..100 to BiasAlignment's -1..1 range. For example, x=50
        // gives 0 (centre), x=0 gives -1 (left edge) and x=100 gives 1 (right edge). With Crop,
        // this picks which part of the scaled image stays visible in the 104dp box.
        if (banner != null) PublicPreview(
            banner.url, Modifier.fillMaxSize(),
            alignment = BiasAlignment(banner.x / 50f - 1f, banner.y / 50f - 1f),
            contentScale = ContentScale.Crop,
        ) {}
    }
}
