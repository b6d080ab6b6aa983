/*
 * Lets a signed-in account find another account by UID or @username, browse its friends, received
 * and sent requests, and send, answer or remove friend requests. FriendsScreen holds its state in
 * MutableState objects and hands them to the top-level search and act functions. Those functions
 * launch coroutines in the screen's scope, set busy, call state.api.accountRequest and write the
 * results back into the same states. A LaunchedEffect fetches the lists through load, and act
 * calls load again after every POST. Each write after a request first checks that state.user?.id
 * still equals the account that started it, so a response that arrives after an account switch is
 * discarded.
 */
package com.ixtavia.nativeapp.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.AlertDialog
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import com.ixtavia.nativeapp.AppState
import com.ixtavia.nativeapp.data.FriendCard
import com.ixtavia.nativeapp.data.FriendLists
import com.ixtavia.nativeapp.data.FriendRequest
import java.net.URLEncoder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * With no signed-in user it shows only a sign-in prompt; otherwise it shows the search field, an
 * optional search result, the three-tab selector and the chosen list. onMessage and onOpenProfile
 * receive a card's handle, and onOpenProfile does nothing unless the caller supplies it.
 */
@Composable
fun FriendsScreen(
    state: AppState,
    onBack: () -> Unit,
    onSignIn: () -> Unit,
    onMessage: (String) -> Unit,
    onOpenProfile: (String) -> Unit = {},
) {
    val userID = state.user?.id
    val locale = state.locale
    val strings = stringsFor(locale)
    val colors = axThemeColors
    // Keying these on userID resets the query, result, lists, tab and dialog whenever the
    // signed-in account changes, so nothing from the previous account is shown.
    // The states the search, act and row helpers share are held as states, so those helpers
    // (FriendsSearchRef, FriendsActFrom*, FriendsItemContent) read them when they run.
    val queryState = remember(userID) { mutableStateOf("") }
    var query by queryState
    val resultState = remember(userID) { mutableStateOf<FriendCard?>(null) }
    var result by resultState
    val searchedState = remember(userID) { mutableStateOf(false) }
    var searched by searchedState
    val friendListsState = remember(userID) { mutableStateOf<FriendLists?>(null) }
    val friendLists by friendListsState
    val busyState = remember(userID) { mutableStateOf(false) }
    var busy by busyState
    val errorState = remember(userID) { mutableStateOf<String?>(null) }
    var error by errorState
    var tab by remember(userID) { mutableIntStateOf(0) }
    // Not keyed on userID, since only changes to its value matter: each bump from Retry re-runs
    // the list load effect.
    var reloadVersion by remember { mutableIntStateOf(0) }
    val pendingRemovalState = remember(userID) { mutableStateOf<FriendCard?>(null) }
    var pendingRemoval by pendingRemovalState
    val scope = rememberCoroutineScope()
    val focusManager = LocalFocusManager.current

    // Runs on first composition and whenever the account or reloadVersion changes, cancelling any
    // earlier run. With no user it returns before busy is touched. A failure is shown only if the
    // same account is still signed in, and busy is cleared in finally, whatever the outcome.
    LaunchedEffect(userID, reloadVersion) {
        val account = userID ?: return@LaunchedEffect
        busy = true
        try { load(state, friendListsState, account) } catch (failure: Throwable) {
            if (state.user?.id == account) error = failure.message
        } finally {
            busy = false
        }
    }

    Column(Modifier.fillMaxSize().background(colors.canvas)) {
        AxTopBar(
            title = tr(locale, "Friends", "好友", "Amigos"),
            onBack = onBack,
            backLabel = strings.back,
        )
        // One bar covers every kind of work that sets busy: the list load, a search and a friend
        // action.
        if (busy) LinearProgressIndicator(
            modifier = Modifier.fillMaxWidth(),
            color = colors.gold,
        )
        val account = userID
        if (account == null) {
            AxFrameCard(modifier = Modifier.padding(20.dp)) {
                Text(
                    tr(locale, "Sign in to find friends and manage requests.", "登录后寻找好友、管理好友请求。", "Inicia sesión para buscar amigos y gestionar solicitudes."),
                    color = colors.inkSecondary,
                    style = MaterialTheme.typography.bodyMedium,
                )
                Spacer(Modifier.height(14.dp))
                AxPrimaryButton(strings.signIn, onSignIn)
            }
        } else {
            // Rebuilt on every composition from the current state objects. Both the Find button
            // and the keyboard's search action invoke it.
            val search = FriendsSearchRef(account, locale, focusManager, scope, queryState, errorState, busyState, state, resultState, searchedState)
            LazyColumn(
                contentPadding = PaddingValues(20.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                item {
                    // Editing the query clears searched and result, so an old result row
                    // disappears until the new text is searched.
                    OutlinedTextField(
                        value = query,
                        onValueChange = { query = it; searched = false; result = null },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text(tr(locale, "UID or @username", "UID 或 @用户 ID", "UID o @usuario")) },
                        leadingIcon = { Icon(AppSymbols.search, contentDescription = null) },
                        trailingIcon = {
                            TextButton(
                                onClick = { search() },
                                enabled = !busy && query.isNotBlank(),
                            ) { Text(tr(locale, "Find", "搜索", "Buscar"), color = colors.gold) }
                        },
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                        keyboardActions = KeyboardActions(onSearch = { search() }),
                        shape = RoundedCornerShape(14.dp),
                    )
                }
                // Retry clears the message and bumps reloadVersion, which re-runs only the list
                // load. A failed search or action is not repeated.
                error?.let {
                    item {
                        FailureMessage(it, strings.retry) { error = null; reloadVersion++ }
                    }
                }
                // The result slot appears only after a search has finished. searched true with a
                // null result means no account matched, which shows the not-found message.
                if (searched) {
                    item {
                        result?.let { card ->
                            FriendRow(
                                card, locale, busy, onMessage, onOpenProfile,
                                FriendsActFromLoad(account, scope, busyState, errorState, state, friendListsState, resultState),
                                FriendRemoveHandler(pendingRemovalState),
                            )
                        } ?: EmptyMessage(
                            tr(locale, "No account found. Check the UID or @username; this person may have hidden their profile from search.", "未找到账号。请核对 UID 或 @用户 ID；对方也可能关闭了搜索可见性。", "No se encontró la cuenta. Revisa el UID o @usuario."),
                        )
                    }
                }
                // Counts read 0 until the lists have loaded.
                item {
                    AxSegmentedRow(
                        options = listOf(
                            0 to "${tr(locale, "Friends", "好友", "Amigos")} (${friendLists?.friends?.size ?: 0})",
                            1 to "${tr(locale, "Received", "收到", "Recibidas")} (${friendLists?.incoming?.size ?: 0})",
                            2 to "${tr(locale, "Sent", "发出", "Enviadas")} (${friendLists?.outgoing?.size ?: 0})",
                        ),
                        selected = tab,
                        onSelect = { tab = it },
                    )
                }
                // Tab 0, and any value other than 1 or 2, selects the friends list.
                val rows = when (tab) {
                    1 -> friendLists?.incoming
                    2 -> friendLists?.outgoing
                    else -> friendLists?.friends
                }
                // The empty-state card needs loaded lists. While friendLists is still null,
                // because loading hasn't finished or has failed, neither this card nor any rows
                // appear.
                if (rows != null && rows.isEmpty()) {
                    item {
                        AxFrameCard {
                            Text(
                                when (tab) {
                                    1 -> tr(locale, "No incoming friend requests.", "暂无收到的好友请求。", "No hay solicitudes entrantes.")
                                    2 -> tr(locale, "No pending requests sent.", "暂无待处理的已发送请求。", "No hay solicitudes enviadas pendientes.")
                                    else -> tr(locale, "Accepted friends appear here.", "接受好友请求后将显示在这里。", "Tus amigos aparecerán aquí.")
                                },
                                color = colors.muted,
                                style = MaterialTheme.typography.bodyMedium,
                            )
                        }
                    }
                }
                // A null list becomes zero items, so the items call below always has a list to
                // read.
                val cards = rows.orEmpty()
                // Item keys are built from each card's id, so rows keep their identity when a
                // reload reorders or shrinks a list.
                items(cards.size, key = FriendsItemKey({ it.id }, cards), contentType = FriendsItemContentType(FriendsItemsNullContentType, cards)) { i ->
                    FriendsItemContent(
                        cards, locale, onMessage, onOpenProfile, account, busyState, errorState, scope, state,
                        friendListsState, resultState, pendingRemovalState,
                    )(this, i)
                }
            }
        }
    }

    // The dialog is shown whenever pendingRemoval is set, which happens through the Remove and
    // Withdraw buttons. A card with relation "friends" gets the remove wording; any other relation
    // gets the withdraw wording. Confirm clears pendingRemoval first so the dialog closes at once,
    // then sends FriendRequest.remove(card). If no user is signed in by then, nothing is sent.
    pendingRemoval?.let { card ->
        AlertDialog(
            onDismissRequest = { pendingRemoval = null },
            title = {
                Text(
                    if (card.relation == "friends")
                        tr(locale, "Remove friend?", "移除好友？", "¿Eliminar amigo?")
                    else
                        tr(locale, "Withdraw request?", "撤回请求？", "¿Retirar solicitud?"),
                )
            },
            text = { Text(card.name) },
            confirmButton = {
                TextButton(onClick = {
                    pendingRemoval = null
                    userID?.let { act(it, scope, busyState, errorState, state, friendListsState, resultState, FriendRequest.remove(card)) }
                }) {
                    // Confirm is drawn in the danger colour because the removal is sent as soon as
                    // it is tapped.
                    Text(tr(locale, "Confirm", "确认", "Confirmar"), color = colors.danger)
                }
            },
            dismissButton = {
                TextButton(onClick = { pendingRemoval = null }) { Text(strings.cancel) }
            },
        )
    }
}

/**
 * Draws one account card. The header opens the profile only when the card has a handle. Which
 * buttons appear depends on the relation string, and a relation not matched below falls to Add
 * friend. Every button is disabled while busy is true.
 */
@Composable
internal fun FriendRow(
    card: FriendCard,
    locale: String,
    busy: Boolean,
    onMessage: (String) -> Unit,
    onOpenProfile: (String) -> Unit,
    onAction: (JSONObject) -> Unit,
    onRemove: (FriendCard) -> Unit,
) {
    val colors = axThemeColors
    AxFrameCard(contentPadding = PaddingValues(16.dp)) {
        Row(
            modifier = if (card.handle != null)
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(10.dp))
                    .clickable { onOpenProfile(card.handle) }
            else Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            AccountAvatar(card.name, card.avatarUrl, 46)
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(5.dp),
                ) {
                    Text(card.name, color = colors.ink, style = MaterialTheme.typography.titleMedium)
                    if (card.verified) Icon(
                        imageVector = AppSymbols.verified,
                        contentDescription = null,
                        tint = colors.gold,
                        modifier = Modifier.size(15.dp),
                    )
                }
                // Builds the subtitle from the handle and UID. A card with handle "ex" and uid 42
                // shows "@ex · UID 42"; without a handle it shows just "UID 42".
                Text(
                    listOfNotNull(card.handle?.let { "@$it" }, "UID ${card.uid}").joinToString(" · "),
                    color = colors.muted,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        Spacer(Modifier.height(12.dp))
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Message, Remove, Withdraw and Add friend need a handle. Accept and Ignore need a
            // requestId and send a respond request with true or false. "self" gets a label and no
            // buttons.
            when (card.relation) {
                "friends" -> {
                    AxPrimaryButton(tr(locale, "Message", "私信", "Mensaje"), { card.handle?.let(onMessage) }, enabled = card.handle != null && !busy)
                    AxSecondaryButton(
                        tr(locale, "Remove", "移除", "Eliminar"),
                        { onRemove(card) },
                        danger = true,
                        enabled = card.handle != null && !busy,
                    )
                }
                "self" -> MetaText(tr(locale, "This is you", "这是你", "Eres tú"))
                "outgoing" -> {
                    AxSecondaryButton(
                        tr(locale, "Withdraw request", "撤回请求", "Retirar solicitud"),
                        { onRemove(card) },
                        enabled = card.handle != null && !busy,
                    )
                }
                "incoming" -> {
                    AxPrimaryButton(
                        tr(locale, "Accept", "接受", "Aceptar"),
                        { onAction(FriendRequest.respond(card, true)) },
                        enabled = card.requestId != null && !busy,
                    )
                    AxSecondaryButton(
                        tr(locale, "Ignore", "忽略", "Ignorar"),
                        { onAction(FriendRequest.respond(card, false)) },
                        enabled = card.requestId != null && !busy,
                    )
                }
                else -> {
                    AxPrimaryButton(
                        tr(locale, "Add friend", "加好友", "Añadir amigo"),
                        { onAction(FriendRequest.request(card)) },
                        enabled = card.handle != null && !busy,
                    )
                }
            }
        }
    }
}

/**
 * Fetches /api/friends for the account and parses the response with FriendLists.from. It does not
 * catch failures: the LaunchedEffect and act handle whatever it throws. A null account returns
 * without making a request.
 */
private suspend fun load(state: AppState, friendLists: MutableState<FriendLists?>, account: String?) {
    account ?: return
    val loaded = FriendLists.from(state.api.accountRequest(account, "/api/friends"))
    // Drop the response if the signed-in account changed meanwhile.
    if (state.user?.id == account) friendLists.value = loaded
}

/**
 * Runs the lookup for the current query text. FriendRequest.searchQuery returning null means the
 * text was rejected; that error is set even while busy, before the busy check.
 */
internal fun search(
    account: String,
    locale: String,
    focusManager: FocusManager,
    scope: CoroutineScope,
    query: MutableState<String>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
    state: AppState,
    result: MutableState<FriendCard?>,
    searched: MutableState<Boolean>,
) {
    val value = FriendRequest.searchQuery(query.value) ?: run {
        error.value = tr(locale, "Enter a numeric UID or @username.", "请输入数字 UID 或 @用户 ID。", "Introduce un UID numérico o @usuario.")
        return
    }
    // A search started while another request is running is dropped, not queued.
    if (busy.value) return
    // Clearing focus dismisses the keyboard once a search is actually going to run.
    focusManager.clearFocus()
    busy.value = true; error.value = null
    scope.launch {
        runCatching {
            // The value is URL-encoded, so characters such as '@' reach the server as part of the
            // single q parameter.
            state.api.accountRequest(account, "/api/friends/search?q=${URLEncoder.encode(value, "UTF-8")}")
        }.onSuccess { payload ->
            if (state.user?.id == account) {
                val found = payload.optJSONObject("account")
                result.value = found?.let { FriendCard.from(it) }
                searched.value = true
            }
        }.onFailure { failure ->
            if (state.user?.id == account) error.value = failure.message
        }
        // runCatching has already absorbed any request failure, so busy is cleared after either
        // outcome.
        busy.value = false
    }
}

/**
 * Sends one friend action and then brings the screen up to date. It POSTs the request body,
 * reloads the lists, then repeats the search for the card currently shown as the search result so
 * that card's relation reflects the change.
 */
internal fun act(
    account: String,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    state: AppState,
    friendLists: MutableState<FriendLists?>,
    result: MutableState<FriendCard?>,
    request: JSONObject,
) {
    // Like search, an action started while busy is silently dropped.
    if (busy.value) return
    busy.value = true; error.value = null
    scope.launch {
        try {
            state.api.accountRequest(account, "/api/friends", "POST", request)
            // The lists are reloaded after the POST so the tab counts and rows include the change.
            // load applies the new lists only if the same account is still signed in.
            load(state, friendLists, account)
            // The re-search runs only when a result is shown. It queries by handle, or by UID when
            // there is no handle; for example, a card with no handle and uid 42 is searched with
            // q=42.
            result.value?.let {
                val handle = it.handle
                val payload = state.api.accountRequest(account, "/api/friends/search?q=${URLEncoder.encode(handle ?: it.uid.toString(), "UTF-8")}")
                if (state.user?.id == account) result.value = payload.optJSONObject("account")?.let { value -> FriendCard.from(value) }
            }
        } catch (failure: Throwable) {
            if (state.user?.id == account) error.value = failure.message
        } finally {
            // In finally, so busy is cleared even when the POST, the reload or the re-search
            // throws.
            busy.value = false
        }
    }
}
