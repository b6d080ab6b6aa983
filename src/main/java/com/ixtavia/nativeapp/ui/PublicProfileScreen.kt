/*
 * Shows one person's public page, looked up by handle, and runs the follow and friend actions from
 * it. PublicProfileScreen loads the publications, the viewer's friend card, the follow counts and
 * the follow status in one effect. It writes them into remembered state holders that ProfileCard
 * reads and that toggleFollow and friendAction later update from coroutines. Those two share
 * actionBusyState as a guard against overlapping actions, and each applies its result only if the
 * same account is still signed in. FollowSheet pages through followers or following on its own;
 * setting sheetKindState opens it and clearing it closes it.
 */
package com.ixtavia.nativeapp.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import androidx.compose.ui.unit.dp
import com.ixtavia.nativeapp.AppState
import com.ixtavia.nativeapp.data.FollowPerson
import com.ixtavia.nativeapp.data.ForumPost
import com.ixtavia.nativeapp.data.FriendCard
import com.ixtavia.nativeapp.data.FriendRequest
import com.ixtavia.nativeapp.data.ProfileFollowsPage
import java.net.URLEncoder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** A person's public page by @handle: card, follow counts and their sheets, the friend action, publications. */
@Composable
fun PublicProfileScreen(
    state: AppState,
    handle: String,
    onBack: () -> Unit,
    onSignIn: () -> Unit,
    onOpenPost: (String) -> Unit,
    onOpenAnotherProfile: (String) -> Unit,
) {
    val locale = state.locale
    val strings = stringsFor(locale)
    val colors = axThemeColors
    // This is null when signed out. It keys the per-viewer state below and the load effect, so
    // signing in or out reloads the page.
    val userID = state.user?.id
    val scope = rememberCoroutineScope()
    // Keyed on the viewer too, so another account never sees the relation loaded for the last one.
    val profileState = remember(handle, userID) { mutableStateOf<ResolvedPublicProfile?>(null) }
    var posts by remember(handle, userID) { mutableStateOf<LoadState<List<ForumPost>>>(LoadState.Loading) }
    val actionBusyState = remember(handle, userID) { mutableStateOf(false) }
    val isFollowingState = remember(handle, userID) { mutableStateOf(false) }
    val followCountsState = remember(handle, userID) { mutableStateOf<ProfileFollowsPage?>(null) }
    // This state is keyed on the handle only, so an open sheet stays open if the viewer signs in
    // or out on the same page.
    val sheetKindState = remember(handle) { mutableStateOf<String?>(null) }
    // This counter has no key and keeps counting across handles. It only serves as an extra effect
    // key, and retry increments it to rerun the load.
    var reloadVersion by remember { mutableIntStateOf(0) }

    // A change of handle, viewer or reloadVersion cancels the running load and starts a new one.
    LaunchedEffect(handle, userID, reloadVersion) {
        // The list is reset to Loading first, so a retry shows the spinner again instead of the
        // old error.
        posts = LoadState.Loading
        runCatching {
            // The publications are fetched first, and a failure here fails the whole load.
            val publications = state.api.publicProfilePublications(handle)
            // The friend search is skipped when signed out, so the card is then null.
            val card = userID?.let { account -> friendCard(state, account, handle) }
            // The friend search gives the card with the relation; signed out, or for a person hidden
            // from search, the author of a publication stands for the profile.
            val profile = card?.let {
                ResolvedPublicProfile(it.id, it.uid, it.name, it.handle ?: handle, it.avatarUrl, it.banner, it.verified, it.verification, it.isAdmin, it.relation, it.requestId)
            } ?: publications.firstOrNull()?.let {
                ResolvedPublicProfile(it.authorId, it.authorUid, it.authorName, it.authorHandle ?: handle, it.authorAvatarUrl, null, it.authorVerified, it.authorVerification, it.authorIsAdmin, "none", null)
            }
            // The id is null when neither source gave a profile. In that case the counts and the
            // follow check are skipped and following stays false.
            val id = profile?.id
            val counts = id?.let { state.api.profileFollows(it) }
            // The viewer's follow list decides the Follow or Following button. A profile id found
            // in that list means the viewer already follows this person.
            val following = id != null && userID != null && id in state.api.viewerFollows(userID).following
            // These writes run only after every request has succeeded, so a failure keeps the
            // previous profile, counts and status while the list shows the error.
            profileState.value = profile
            followCountsState.value = counts
            isFollowingState.value = following
            publications
        }.onSuccess { posts = LoadState.Ready(it) }
            .onFailure { posts = LoadState.Failed(it.message ?: strings.errorGeneric) }
    }

    val profile = profileState.value
    Column(Modifier.fillMaxSize().background(colors.canvas)) {
        // The title shows "@handle" until a profile with a name has resolved.
        AxTopBar(title = profile?.name ?: "@$handle", onBack = onBack, backLabel = strings.back)
        LazyColumn(
            contentPadding = PaddingValues(20.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            when (val value = posts) {
                LoadState.Loading -> item { CenteredLoading() }
                is LoadState.Failed -> item { FailureMessage(value.message, strings.retry) { reloadVersion++ } }
                is LoadState.Ready -> {
                    // A Ready list with a null profile means the friend search found nothing and
                    // there was no publication to take an author from.
                    if (profile == null) {
                        item { EmptyMessage(tr(locale, "This profile could not be found.", "找不到这个主页。", "No se encontró este perfil.")) }
                    } else {
                        item {
                            // The follow action is chosen from the current status at each
                            // recomposition, so once toggleFollow flips isFollowingState the card
                            // receives the other action object.
                            ProfileCard(
                                profile, locale, followCountsState.value, isFollowingState.value, actionBusyState.value,
                                onSheet = { sheetKindState.value = it },
                                onFollow = if (isFollowingState.value)
                                    PublicProfileUnfollowAction(state, onSignIn, scope, profileState, actionBusyState, isFollowingState, followCountsState)
                                else PublicProfileFollowAction(state, onSignIn, scope, profileState, actionBusyState, isFollowingState, followCountsState),
                                onFriend = PublicProfileFriendAction(state, onSignIn, scope, profileState, actionBusyState),
                            )
                        }
                        // A profile with no publications still shows its card, followed by the
                        // empty message.
                        if (value.value.isEmpty()) item { EmptyMessage(strings.noPublications) }
                        items(value.value.size) { i ->
                            PublicProfilePostItem(value.value, locale, onOpenPost, profile, onOpenAnotherProfile)(this, i)
                        }
                    }
                }
            }
        }
    }
    // The sheet needs both a kind and a resolved profile id. Until the profile loads, or when it
    // has no id, a set kind shows nothing.
    val sheetKind = sheetKindState.value
    val profileId = profile?.id
    if (sheetKind != null && profileId != null) FollowSheet(state, profileId, sheetKind, sheetKindState, onOpenAnotherProfile)
}

/**
 * Draws the resolved profile: banner, avatar, name line, badges, follow counts that open the
 * sheets, and the follow and friend buttons, which are disabled while an action is busy.
 */
@Composable
private fun ProfileCard(
    profile: ResolvedPublicProfile,
    locale: String,
    counts: ProfileFollowsPage?,
    isFollowing: Boolean,
    busy: Boolean,
    onSheet: (String) -> Unit,
    onFollow: () -> Unit,
    onFriend: () -> Unit,
) {
    val colors = axThemeColors
    AxFrameCard(contentPadding = PaddingValues(0.dp)) {
        ProfileBannerBox(profile.banner)
        Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                AccountAvatar(profile.name, profile.avatarUrl, 60)
                Column(Modifier.weight(1f)) {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(5.dp)) {
                        Text(profile.name, color = colors.ink, style = MaterialTheme.typography.titleLarge)
                        if (profile.verified) Icon(AppSymbols.verified, null, Modifier.size(16.dp), tint = colors.gold)
                    }
                    // "UID n" is added only for a positive uid. For example, handle "demo" with
                    // uid 42 gives "@demo · UID 42", and uid 0 gives just "@demo".
                    MetaText(listOfNotNull("@${profile.handle}", profile.uid.takeIf { it > 0 }?.let { "UID $it" }).joinToString(" · "))
                }
            }
            profile.verification?.let { AxPillBadge(it, AxPillTone.Gold, AppSymbols.verified) }
            if (profile.isAdmin) AxPillBadge(stringsFor(locale).administrator)
            // The counts are null when the profile has no id, and then no count buttons appear at
            // all.
            counts?.let {
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    // The string passed to onSheet becomes FollowSheet's kind, which also picks
                    // the sheet's title.
                    TextButton({ onSheet("following") }) { Text(tr(locale, "${it.following} following", "关注 ${it.following}", "${it.following} seguidos"), color = colors.ink) }
                    TextButton({ onSheet("followers") }) { Text(tr(locale, "${it.followers} followers", "粉丝 ${it.followers}", "${it.followers} seguidores"), color = colors.ink) }
                }
            }
            // Your own page has nothing to follow or befriend.
            if (profile.relation != "self") Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Both the follow and the friend buttons are disabled while busy, matching the
                // guard in toggleFollow and friendAction.
                if (isFollowing) AxSecondaryButton(tr(locale, "Following", "已关注", "Siguiendo"), onFollow, Modifier.weight(1f), enabled = !busy)
                else AxPrimaryButton(tr(locale, "Follow", "关注", "Seguir"), onFollow, Modifier.weight(1f), enabled = !busy)
                // Removing a friend or withdrawing a request is left to the Friends screen, where it is confirmed.
                when (profile.relation) {
                    "friends" -> AxSecondaryButton(tr(locale, "Friends", "好友", "Amigos"), {}, Modifier.weight(1f), enabled = false)
                    "outgoing" -> AxSecondaryButton(tr(locale, "Request sent", "已发送请求", "Solicitud enviada"), {}, Modifier.weight(1f), enabled = false)
                    "incoming" -> AxSecondaryButton(tr(locale, "Accept", "接受", "Aceptar"), onFriend, Modifier.weight(1f), enabled = !busy)
                    else -> AxSecondaryButton(tr(locale, "Add friend", "加好友", "Añadir amigo"), onFriend, Modifier.weight(1f), enabled = !busy)
                }
            }
        }
    }
}

/** The following or followers list of a profile, a page of people at a time. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun FollowSheet(
    state: AppState,
    profileId: String,
    kind: String,
    sheetKindState: MutableState<String?>,
    onOpenAnotherProfile: (String) -> Unit,
) {
    val locale = state.locale
    val colors = axThemeColors
    val scope = rememberCoroutineScope()
    // All four states are keyed on profileId and kind, so switching between following and
    // followers starts again from an empty list.
    var people by remember(profileId, kind) { mutableStateOf<List<FollowPerson>>(emptyList()) }
    // An offset of 0 means the first page is still to be fetched, while null means the last page
    // has arrived.
    var nextOffset by remember(profileId, kind) { mutableStateOf<Int?>(0) }
    var loading by remember(profileId, kind) { mutableStateOf(false) }
    var error by remember(profileId, kind) { mutableStateOf<String?>(null) }

    fun loadMore() {
        // A null offset means there are no more pages, so further calls do nothing.
        val offset = nextOffset ?: return
        // The loading flag stops a second request for the same offset, for example the opening
        // load overlapping a tap on Load more.
        if (loading) return
        loading = true; error = null
        scope.launch {
            // Each page is appended in order. On failure, people and nextOffset stay as they were,
            // so a retry asks for the same offset again.
            runCatching { state.api.profileFollows(profileId, kind, offset) }
                .onSuccess { people = people + it.people; nextOffset = it.nextOffset }
                .onFailure { error = it.message }
            // Loading is cleared after success or failure alike, which lets the retry and Load
            // more buttons call loadMore again.
            loading = false
        }
    }
    // The first page loads when the sheet opens, and again whenever profileId or kind changes.
    LaunchedEffect(profileId, kind) { loadMore() }

    // Dismissing clears sheetKindState, and PublicProfileScreen then stops composing this sheet.
    ModalBottomSheet(onDismissRequest = { sheetKindState.value = null }, containerColor = colors.core) {
        Text(
            if (kind == "following") tr(locale, "Following", "关注", "Siguiendo") else tr(locale, "Followers", "粉丝", "Seguidores"),
            Modifier.padding(horizontal = 20.dp),
            color = colors.ink,
            style = MaterialTheme.typography.titleMedium,
        )
        LazyColumn(contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp)) {
            // A new PublicProfileFollowSheetAction is built for each tap and invoked at once with
            // the tapped entry.
            followPersonItems(people, { PublicProfileFollowSheetAction(it, onOpenAnotherProfile, sheetKindState)() }, colors, sheetKindState)
            error?.let { item { FailureMessage(it, stringsFor(locale).retry, ::loadMore) } }
            // An owner who hides the list shows none of it to others.
            if (people.isEmpty() && nextOffset == null) item { EmptyMessage(tr(locale, "No one to show.", "暂无可显示的人。", "No hay nadie que mostrar.")) }
            // Load more appears only when a further page exists, at least one person is shown and
            // no error is pending; while an error is pending, its retry row stands in for it.
            if (nextOffset != null && people.isNotEmpty() && error == null) item {
                TextButton(::loadMore, enabled = !loading) { Text(stringsFor(locale).loadMore, color = colors.gold) }
            }
        }
    }
}

/** Follows or unfollows the shown profile; signed out, it asks for sign-in. */
internal fun toggleFollow(
    state: AppState,
    onSignIn: () -> Unit,
    scope: CoroutineScope,
    profileState: MutableState<ResolvedPublicProfile?>,
    actionBusyState: MutableState<Boolean>,
    isFollowingState: MutableState<Boolean>,
    followCountsState: MutableState<ProfileFollowsPage?>,
) {
    // When signed out, this calls onSignIn and returns its Unit result, so nothing else runs.
    val account = state.user?.id ?: return onSignIn()
    val target = profileState.value?.id ?: return
    // The busy flag is set before the launch, so a second tap arriving before the coroutine starts
    // is rejected.
    if (actionBusyState.value) return
    actionBusyState.value = true
    scope.launch {
        // The counts are read again after the change, so the follower count includes it.
        runCatching { state.api.setFollowing(account, target, !isFollowingState.value) to state.api.profileFollows(target) }
            .onSuccess { (following, counts) ->
                if (state.user?.id == account) {
                    isFollowingState.value = target in following
                    followCountsState.value = counts
                }
            }
        // Busy is cleared after success or failure alike. A failed request leaves the status and
        // counts as they were.
        actionBusyState.value = false
    }
}

/** Sends a friend request to the shown profile, or accepts theirs; signed out, it asks for sign-in. */
internal fun friendAction(
    state: AppState,
    onSignIn: () -> Unit,
    scope: CoroutineScope,
    profileState: MutableState<ResolvedPublicProfile?>,
    actionBusyState: MutableState<Boolean>,
) {
    val account = state.user?.id ?: return onSignIn()
    val profile = profileState.value ?: return
    if (actionBusyState.value) return
    // The card is rebuilt from the resolved profile, with a null id passed on as an empty string.
    val card = FriendCard(profile.id.orEmpty(), profile.uid, profile.name, profile.handle, profile.avatarUrl, profile.banner, profile.relation, profile.requestId, profile.verified)
    // Relation "none" sends a request, and "incoming" with a request id accepts it. Every other
    // case, including "self", "friends", "outgoing" and "incoming" without an id, returns before
    // busy is set.
    val request = when (profile.relation) {
        "none" -> FriendRequest.request(card)
        "incoming" -> if (card.requestId != null) FriendRequest.respond(card, true) else return
        else -> return
    }
    actionBusyState.value = true
    scope.launch {
        runCatching {
            // The request goes out as a POST to /api/friends. A failure here skips the search, and
            // the profile keeps its old relation.
            state.api.accountRequest(account, "/api/friends", "POST", request)
            // The search answers the relation as it now stands.
            friendCard(state, account, profile.handle)
        }.onSuccess { found ->
            if (state.user?.id == account && found != null) {
                // Only relation and requestId change, and they are copied onto the current profile
                // value rather than the one captured at the tap.
                profileState.value = profileState.value?.copy(relation = found.relation, requestId = found.requestId)
            }
        }
        // Busy is cleared whether or not the request and the search succeeded.
        actionBusyState.value = false
    }
}

// The friend search's card for @handle, with the viewer's relation to that person.
private suspend fun friendCard(state: AppState, account: String, handle: String): FriendCard? =
    state.api.accountRequest(account, "/api/friends/search?q=${URLEncoder.encode("@$handle", "UTF-8")}")
        .optJSONObject("account")?.let(FriendCard::from)
