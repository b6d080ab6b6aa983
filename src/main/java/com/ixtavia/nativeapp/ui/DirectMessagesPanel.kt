/*
 * Shows direct messaging, driven by the dm object from state.directMessages(). Its phase picks the
 * view: loading, failure, the passphrase unlock or set-up form, the conversation list, or one open
 * conversation with its composer. The draft, reply target, message being edited, selected message
 * and dialog flags are remembered per dm, so a new user or locale starts them empty. A lifecycle
 * observer refreshes dm on each resume. Other effects open the requested peer once the key is
 * ready, bring back a draft held in state.dmDrafts for the open peer, report visible message keys
 * to dm, and scroll to the newest message.
 */
package com.ixtavia.nativeapp.ui

import android.app.Activity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.ixtavia.nativeapp.AppState
import com.ixtavia.nativeapp.data.DmMessage
import com.ixtavia.nativeapp.data.DmReply
import kotlinx.coroutines.launch

/**
 * The direct-message tab of Messages in builds with NATIVE_DM_QA: the message key's unlock or
 * set-up, the conversation list, and one conversation with its composer. [peer] is a handle to
 * open once the key is ready.
 */
@Composable
fun DirectMessagesPanel(state: AppState, peer: String?) {
    // dm is created again whenever the user id or locale changes, and every remember below that is
    // keyed on dm resets with it.
    val dm = remember(state.user?.id, state.locale) { state.directMessages() }
    val strings = stringsFor(state.locale)
    val ax = axThemeColors
    val scope = rememberCoroutineScope()
    val owner = LocalLifecycleOwner.current
    // This is null when the context is not an Activity; the disposer is given it as a nullable
    // value.
    val activity = LocalContext.current as? Activity
    val draftState = remember(dm) { mutableStateOf("") }
    val replyState = remember(dm) { mutableStateOf<DmReply?>(null) }
    val editingState = remember(dm) { mutableStateOf<DmMessage?>(null) }
    val selected = remember(dm) { mutableStateOf<DmMessage?>(null) }
    val passphrase = remember(dm) { mutableStateOf("") }
    // Defaults to true; the unlock and the key reset both read this flag.
    val rememberKey = remember(dm) { mutableStateOf(true) }
    val resetDialogOpen = remember(dm) { mutableStateOf(false) }
    // The list state is not keyed on dm, so the scroll position is kept across a change of dm.
    val listState = rememberLazyListState()

    // Adding the observer to a resumed owner delivers ON_RESUME at once, which loads the session.
    DisposableEffect(dm, owner) {
        // Only ON_RESUME triggers a refresh, launched in the composition's scope; other lifecycle
        // events are ignored.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) scope.launch(block = DirectMessageRefresh(dm))
        }
        owner.lifecycle.addObserver(observer)
        // A DisposableEffect block must end with an onDispose result. DirectMessagesDisposer
        // builds it and is given the owner and observer, together with state.dmDrafts and the
        // three composer states.
        DirectMessagesDisposer(owner, observer, activity, dm, state, state.dmDrafts, draftState, replyState, editingState)
    }
    // Keyed on dm.phase, so it runs again when the phase becomes ready. The check on dm.peer ==
    // null keeps the peer argument from replacing a conversation that is already open.
    LaunchedEffect(dm, dm.phase) {
        if (dm.phase == "ready" && peer != null && dm.peer == null) openDmSession(dm, peer)
    }
    // A composer kept over a configuration change comes back with its conversation.
    LaunchedEffect(dm.peer?.id) {
        // remove both returns the held entry and deletes it, so a draft comes back at most once.
        // If nothing is held for this peer, or no peer is open, the composer states keep their
        // current values.
        dm.peer?.id?.let { state.dmDrafts.remove(it) }?.let { (draft, reply, editing) ->
            draftState.value = draft
            replyState.value = reply
            editingState.value = editing
        }
    }
    // snapshotFlow emits only when the list of visible keys differs from the last one. Only the
    // message list uses listState, so the keys are message ids turned into strings.
    LaunchedEffect(dm, listState) {
        snapshotFlow { listState.layoutInfo.visibleItemsInfo.map { it.key.toString() } }.collect(DirectMessageDisplayCollector(dm))
    }
    // Runs again whenever the message count changes and scrolls to the last index; with no
    // messages, -1 is coerced to 0.
    LaunchedEffect(dm.messages.size, block = ScrollToItem(listState, (dm.messages.size - 1).coerceAtLeast(0)))

    Column(Modifier.fillMaxSize().padding(horizontal = 20.dp, vertical = 12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // dm.error is shown above whichever phase view follows.
        dm.error?.let { Text(it, color = ax.danger, style = MaterialTheme.typography.bodySmall) }
        val target = dm.peer
        // Branch order matters: the phase checks come first, so the list and the thread appear
        // only in the ready phase, and any phase other than loading, failed or ready falls to the
        // passphrase form.
        when {
            dm.phase == "loading" -> CenteredLoading()
            dm.phase == "failed" -> FailureMessage(dm.error ?: strings.errorGeneric, strings.retry) { scope.launch(block = DirectMessageRefresh(dm)) }
            dm.phase != "ready" -> {
                Text(
                    if (dm.phase == "setup") dm.t("Choose a message passphrase to start direct messages.", "设置私信口令以开始使用私信。", "Elige una frase de acceso para empezar a usar los mensajes directos.")
                    else dm.t("Enter your message passphrase to read direct messages.", "输入私信口令以查看私信。", "Introduce tu frase de acceso para leer los mensajes directos."),
                    color = ax.inkSecondary, style = MaterialTheme.typography.bodyMedium,
                )
                AxField(dm.t("Message passphrase", "私信口令", "Frase de acceso"), passphrase.value, { passphrase.value = it }, isPassword = true)
                AxCheckRow(dm.t("Remember on this device", "在此设备上记住", "Recordar en este dispositivo"), rememberKey.value) { rememberKey.value = it }
                // The passphrase is copied before launch, so the coroutine uses the text as it was
                // at the tap; the button stays disabled while dm is busy or the field is empty.
                AxPrimaryButton(dm.t("Unlock", "解锁", "Desbloquear"), {
                    val pending = passphrase.value
                    scope.launch { unlockDmSession(dm, pending, rememberKey) }
                }, Modifier.fillMaxWidth(), enabled = !dm.busy && passphrase.value.isNotEmpty())
                // Resetting the key is offered only in the locked phase, not during set-up.
                if (dm.phase == "locked") AxSecondaryButton(dm.t("Reset message key", "重置私信密钥", "Restablecer la clave"), { resetDialogOpen.value = true }, danger = true)
            }
            target == null -> {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                    TextButton(onClick = { scope.launch { lockDmSession(dm) } }) { Text(dm.t("Lock", "锁定", "Bloquear"), color = ax.gold) }
                }
                // The LazyColumn below is still composed when the list is empty; it just has no
                // items.
                if (dm.conversations.isEmpty()) EmptyMessage(dm.t("No conversations yet.", "还没有私信。", "Aún no hay conversaciones."))
                LazyColumn(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Rows are keyed by peer id, so each row keeps its identity when conversations
                    // are reordered.
                    items(dm.conversations, key = { it.peer.id }) { conversation ->
                        AxFrameCard(contentPadding = PaddingValues(14.dp), onClick = OpenConversationAction(scope, dm, conversation)) {
                            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                                AccountAvatar(conversation.peer.name, conversation.peer.avatarUrl, 36)
                                Column(Modifier.weight(1f)) {
                                    Text(conversation.peer.name, color = ax.ink, style = MaterialTheme.typography.titleSmall)
                                    // Falls back to the peer's @handle when dm.previews has no
                                    // entry for that peer.
                                    Text(dm.previews[conversation.peer.id] ?: "@${conversation.peer.handle}", color = ax.muted, style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
                                }
                                // The unread badge appears only for a count above zero.
                                if (conversation.unread > 0) AxPillBadge("${conversation.unread}", AxPillTone.Gold)
                            }
                        }
                    }
                }
            }
            else -> {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    // Back calls dm.closeThread directly, not inside a coroutine.
                    TextButton(onClick = dm::closeThread) { Text(strings.back, color = ax.gold) }
                    Text(target.name, Modifier.weight(1f), color = ax.ink, style = MaterialTheme.typography.titleMedium, maxLines = 1)
                    TextButton(onClick = { scope.launch { toggleMuted(dm) } }) { Text(if (dm.muted) dm.t("Unmute", "取消免打扰", "Activar avisos") else dm.t("Mute", "免打扰", "Silenciar"), color = ax.inkSecondary) }
                    // One button toggles blocking: it unblocks when dm.blocked is set and blocks
                    // otherwise, and its label follows the same flag.
                    TextButton(onClick = { scope.launch { if (dm.blocked) unblockDm(dm) else blockDirectMessageSender(dm) } }) {
                        Text(if (dm.blocked) dm.t("Unblock", "取消屏蔽", "Desbloquear") else dm.t("Block", "屏蔽", "Bloquear"), color = ax.danger)
                    }
                }
                // The safety number line appears only when dm.safety is not null.
                dm.safety?.let { MetaText(dm.t("Safety number", "安全码", "Número de seguridad") + " " + it) }
                // Shown while dm.changed is set; the accept button launches
                // acceptDirectMessageKey.
                if (dm.changed) AxFrameCard(contentPadding = PaddingValues(14.dp)) {
                    Text(dm.t("Their message key changed. Compare the safety number with them before you continue.", "对方的私信密钥已变更，请先与对方核对安全码。", "Su clave cambió. Compara el número de seguridad antes de continuar."), color = ax.ink, style = MaterialTheme.typography.bodySmall)
                    AxSecondaryButton(dm.t("Accept the new key", "接受新密钥", "Aceptar la clave nueva"), { scope.launch { acceptDirectMessageKey(dm) } })
                }
                if (dm.peerMissingKey) AxFrameCard(contentPadding = PaddingValues(14.dp)) {
                    Text(dm.t("They have not set up direct messages yet.", "对方尚未开启私信。", "Aún no ha configurado los mensajes directos."), color = ax.ink, style = MaterialTheme.typography.bodySmall)
                    // The invite button is disabled once a nudge has been sent or while dm is
                    // busy, and its label then reads that the invitation was sent.
                    AxSecondaryButton(if (dm.nudgeSent) dm.t("Invitation sent", "已发送邀请", "Invitación enviada") else dm.t("Invite them", "邀请对方", "Invitar"), { scope.launch(block = DirectMessageNudge(dm)) }, enabled = !dm.nudgeSent && !dm.busy)
                }
                // weight(1f) gives the message list the height left over, which keeps the reply
                // bar and composer at the bottom.
                LazyColumn(Modifier.weight(1f), state = listState, verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // One DirectMessageItem is built for the list content and shared by every row;
                    // each row is keyed by its message id and drawn by Content with its index.
                    val row = DirectMessageItem(dm.messages, ax, selected, dm)
                    items(dm.messages.size, key = { dm.messages[it].id }) { with(row) { Content(it) } }
                }
                // Cancelling here clears only the reply target; the draft text stays.
                replyState.value?.let { reply ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) { ReplyPreview(reply, ax) }
                        TextButton(onClick = { replyState.value = null }) { Text(strings.cancel, color = ax.muted) }
                    }
                }
                editingState.value?.let {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(dm.t("Editing", "正在编辑", "Editando"), Modifier.weight(1f), color = ax.muted, style = MaterialTheme.typography.bodySmall)
                        // Cancelling an edit clears the editing target, the reply and the draft
                        // together, because starting an edit filled in all three.
                        TextButton(onClick = { editingState.value = null; replyState.value = null; draftState.value = "" }) { Text(strings.cancel, color = ax.muted) }
                    }
                }
                // The composer appears only while dm.canSend is true.
                if (dm.canSend) {
                    AxField(dm.t("Message", "消息", "Mensaje"), draftState.value, { draftState.value = it })
                    AxPrimaryButton(strings.send, {
                        // The draft text is read at the tap, and the reply, editing and draft
                        // states are passed so SendPendingMessage can update them.
                        scope.launch(block = SendPendingMessage(dm, draftState.value, replyState, editingState, draftState))
                    }, Modifier.fillMaxWidth(), enabled = !dm.busy && draftState.value.isNotBlank())
                }
            }
        }
    }

    // This action dialog opens for the message held in selected, which is handed to
    // DirectMessageItem; each button closes it. A message with no content shows empty text.
    selected.value?.let { message ->
        AlertDialog(
            onDismissRequest = { selected.value = null },
            text = { Text(message.content?.text.orEmpty(), maxLines = 4, overflow = TextOverflow.Ellipsis) },
            confirmButton = {
                Row {
                    // The reply keeps the message id and its text, or an empty string when the
                    // content is null.
                    TextButton(onClick = { replyState.value = DmReply(message.id, message.content?.text.orEmpty()); selected.value = null }) { Text(dm.t("Reply", "回复", "Responder")) }
                    // Edit and Withdraw are offered only for messages marked as the user's own.
                    if (message.mine) {
                        // An edit keeps the reply the message carried.
                        TextButton(onClick = {
                            editingState.value = message
                            replyState.value = message.content?.reply
                            draftState.value = message.content?.text.orEmpty()
                            selected.value = null
                        }) { Text(dm.t("Edit", "编辑", "Editar")) }
                        // The dialog closes before the withdrawal starts, so it does not wait for
                        // the request.
                        TextButton(onClick = { selected.value = null; scope.launch { withdrawDirectMessage(dm, message) } }) { Text(dm.t("Withdraw", "撤回", "Retirar"), color = ax.danger) }
                    }
                }
            },
            dismissButton = { TextButton(onClick = { selected.value = null }) { Text(strings.cancel) } },
        )
    }
    // newPassphrase is remembered inside this if block, so it is dropped when the dialog closes
    // and starts empty the next time.
    if (resetDialogOpen.value) {
        val newPassphrase = remember { mutableStateOf("") }
        // Reset is enabled only when dm is not busy and the new passphrase has at least 8
        // characters; resetDialogOpen is passed so the coroutine can close the dialog itself.
        AlertDialog(
            onDismissRequest = { resetDialogOpen.value = false },
            title = { Text(dm.t("Reset message key", "重置私信密钥", "Restablecer la clave")) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Text(dm.t("Messages sealed to the old key can no longer be read here.", "用旧密钥加密的私信将无法再查看。", "Los mensajes cifrados con la clave anterior ya no se podrán leer."), style = MaterialTheme.typography.bodySmall)
                    AxField(dm.t("New passphrase (8 characters or more)", "新口令（至少 8 个字符）", "Nueva frase (8 caracteres o más)"), newPassphrase.value, { newPassphrase.value = it }, isPassword = true)
                }
            },
            confirmButton = {
                TextButton(onClick = { scope.launch { resetDirectMessageKey(dm, newPassphrase.value, rememberKey, resetDialogOpen) } }, enabled = !dm.busy && newPassphrase.value.length >= 8) {
                    Text(dm.t("Reset", "重置", "Restablecer"), color = ax.danger)
                }
            },
            dismissButton = { TextButton(onClick = { resetDialogOpen.value = false }) { Text(strings.cancel) } },
        )
    }
}
