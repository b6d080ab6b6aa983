/*
 * Keeps the app's observable state and routes sign-in, session refresh, personalization,
 * notifications, direct messages, learning progress and DM key setup through one Api instance.
 * Compose state fields are written by these methods, so reading screens recompose when they
 * change. A sessionGeneration counter is bumped by signIn, registerAccount, signOut and the
 * unauthorized callback, and session or sign-in replies from an older generation are dropped or
 * rejected. Most asynchronous methods capture the current user id first and recheck it after each
 * network call, so a reply for an account that has since signed out or switched is discarded.
 * Learning changes are written locally under the user id or "guest" first, then synced to the
 * server when someone is signed in.
 */
package com.ixtavia.nativeapp

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.ixtavia.nativeapp.data.AccountProfile
import com.ixtavia.nativeapp.data.Api
import com.ixtavia.nativeapp.data.AppPreferences
import com.ixtavia.nativeapp.data.CourseContentUpdater
import com.ixtavia.nativeapp.data.DmCrypto
import com.ixtavia.nativeapp.data.DmMessage
import com.ixtavia.nativeapp.data.DmReply
import com.ixtavia.nativeapp.data.DmSession
import com.ixtavia.nativeapp.data.LearningRecord
import com.ixtavia.nativeapp.data.LearningSnapshot
import com.ixtavia.nativeapp.data.LearningStoreLogic
import com.ixtavia.nativeapp.data.LessonPreferences
import com.ixtavia.nativeapp.data.LocalLearningStore
import com.ixtavia.nativeapp.data.LocalNotifications
import com.ixtavia.nativeapp.data.LoginResult
import com.ixtavia.nativeapp.data.Personalization
import com.ixtavia.nativeapp.data.PersonalizationJson
import com.ixtavia.nativeapp.data.SessionUser
import com.ixtavia.nativeapp.data.login
import com.ixtavia.nativeapp.data.markMessagesRead
import com.ixtavia.nativeapp.data.messages
import com.ixtavia.nativeapp.data.normalizeLocaleTag
import com.ixtavia.nativeapp.data.updateLearning
import java.security.KeyFactory
import java.security.PrivateKey
import java.security.spec.PKCS8EncodedKeySpec
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * The Context builds the preferences, Api, learning store, content updater and notifications, and
 * the offline library opens its assets through the application context.
 */
class AppState(context: Context) {
    private val prefs = AppPreferences(context)
    /**
     * The Api's locale is seeded from the stored language here, and chooseLocale and
     * refreshSession keep it equal to locale afterwards.
     */
    val api = Api(context).apply { locale = prefs.language() }
    val learningStore = LocalLearningStore(context)
    /**
     * Serializes syncLearning, so two overlapping syncs cannot replay the same queued change twice
     * or interleave their snapshot writes.
     */
    private val learningSyncLock = Mutex()
    private val contentUpdater = CourseContentUpdater(context.applicationContext)
    /**
     * The lambda resolves an asset name to a stream under the offline folder of the packaged
     * assets, and checkCourseUpdates later passes this same library to refresh.
     */
    val offline = contentUpdater.currentLibrary { assetName ->
        context.applicationContext.assets.open("offline/$assetName")
    }
    val notifications = LocalNotifications(context)
    /**
     * Each entry holds a string, an optional DmReply and an optional DmMessage;
     * closeDirectMessages clears the map along with the DM session, so no entries survive an
     * account switch.
     */
    val dmDrafts = mutableMapOf<String, Triple<String, DmReply?, DmMessage?>>()
    /**
     * These fields are Compose state with private setters, so only this class writes them and
     * screens reading them recompose on each write.
     */
    var locale by mutableStateOf(prefs.language()); private set
    var themeMode by mutableStateOf(prefs.theme()); private set
    var lessonPreferences by mutableStateOf(prefs.lesson()); private set
    var courseUpdateReady by mutableStateOf(false); private set
    var personalization by mutableStateOf(Personalization()); private set
    var learnerAge by mutableStateOf<Int?>(null); private set
    var personalizationReady by mutableStateOf(false); private set
    var personalizationError by mutableStateOf<String?>(null); private set
    var notificationsEnabled by mutableStateOf(false); private set
    /**
     * Unlike its neighbours this has a public setter, so callers can set and clear it directly;
     * sign-out and session expiry reset it to null.
     */
    var notificationRoute by mutableStateOf<String?>(null)
    var learningRecords by mutableStateOf<Map<String, LearningRecord>>(emptyMap()); private set
    var guestLearningCount by mutableStateOf(0); private set
    var trackingEnabled by mutableStateOf(false); private set
    var totalUnread by mutableStateOf(0); private set
    var user by mutableStateOf<SessionUser?>(null); private set
    var sessionChecked by mutableStateOf(false); private set
    var sessionError by mutableStateOf<String?>(null); private set
    var systemUnread by mutableStateOf(0); private set
    // Account & security: the profile it last loaded (its card and its verify tab show this one state), and its
    // verify-email and appeal sheets.
    val accountProfileState = mutableStateOf<AccountProfile?>(null)
    /**
     * Delegates to accountProfileState, so writes through either name change the same state.
     */
    var accountProfile by accountProfileState
    var showVerifyEmailModal by mutableStateOf(false)
    var showAppealModal by mutableStateOf(false)
    /**
     * Cached DM session, rebuilt by directMessages when its user or locale no longer matches.
     */
    private var dmSession: DmSession? = null
    /**
     * refreshSession, signIn and registerAccount capture this before awaiting and ignore or reject
     * their result if it has moved since.
     */
    private var sessionGeneration = 0L
    /**
     * The account whose personalization is currently held, letting refreshPersonalization tell
     * when values from another account must be wiped.
     */
    private var personalizationAccount: String? = null

    /**
     * Runs the refresh on the IO dispatcher and treats any exception as no change; this method
     * only ever sets the flag to true, never clears it.
     */
    suspend fun checkCourseUpdates() {
        val changed = withContext(Dispatchers.IO) {
            runCatching { contentUpdater.refresh(offline) }.getOrDefault(false)
        }
        if (changed) courseUpdateReady = true
    }

    init {
        // At construction user is still null, so this loads the guest records.
        refreshLocalLearning()
        // The callback receives the account whose request was rejected and is posted to the main
        // looper, so the Compose state writes below happen on the main thread.
        api.onUnauthorized = { expiredAccount ->
            Handler(Looper.getMainLooper()).post {
                // Only sign out the exact account that produced the expired
                // request, and only while the API has no bound account.
                if (user?.id == expiredAccount && api.accountId == null) {
                    // Bumping the generation makes an in-flight refreshSession drop its reply
                    // instead of restoring the expired user.
                    sessionGeneration += 1
                    closeDirectMessages()
                    notifications.clear()
                    notificationsEnabled = false
                    notificationRoute = null
                    user = null
                    trackingEnabled = false
                    personalization = Personalization()
                    learnerAge = null
                    personalizationReady = false
                    totalUnread = 0
                    systemUnread = 0
                    // Runs after user is cleared, so it reloads the guest records.
                    refreshLocalLearning()
                    sessionError = when (locale) {
                        "zh" -> "登录已过期，请重新登录。"
                        "es" -> "Tu sesión expiró. Vuelve a iniciar sesión."
                        else -> "Your session expired. Sign in again."
                    }
                }
            }
        }
    }

    /**
     * Wipes cached preferences when the signed-in account differs from the one they were loaded
     * for, then fetches again. For example, after switching from account A to B, personalization
     * is reset before B's request, so A's values never show under B. When signed out the method
     * stops right after the reset.
     */
    suspend fun refreshPersonalization() {
        val account = user?.id
        if (personalizationAccount != account) {
            personalization = Personalization()
            learnerAge = null
            personalizationReady = false
            personalizationAccount = account
        }
        personalizationError = null
        if (account == null) return
        runCatching {
            PersonalizationJson.parse(api.accountRequest(account, "/api/account/personalization"))
        }.onSuccess { result ->
            if (user?.id == account && result.accountId == account) {
                personalization = result.preferences
                learnerAge = result.age
                personalizationReady = true
            }
        }.onFailure {
            // A failure for an account that has since signed out leaves the state untouched.
            if (user?.id == account) {
                personalizationReady = false
                personalizationError = when (locale) {
                    "zh" -> "暂时无法读取学习偏好，请重试。"
                    "es" -> "No se pudieron cargar las preferencias de aprendizaje. Inténtalo de nuevo."
                    else -> "Learning preferences could not be loaded. Please retry."
                }
            }
        }
    }

    /**
     * Throws before sending if the given account is not the signed-in one; request and parse
     * errors reach the caller, unlike in refreshPersonalization. learnerAge is not updated here.
     */
    suspend fun savePersonalization(account: String, patch: JSONObject) {
        if (user?.id != account) throw IllegalStateException("The signed-in account changed.")
        val result = PersonalizationJson.parse(
            api.accountRequest(account, "/api/account/personalization", "POST", patch)
        )
        if (user?.id == account && result.accountId == account) {
            personalization = result.preferences
            personalizationReady = true
            personalizationError = null
        }
    }

    /**
     * Does nothing when signed out; the state is read back from notifications instead of copied
     * from the argument, so it shows what notifications reports.
     */
    fun enableNotifications(enabled: Boolean) {
        val account = user?.id ?: return
        notifications.enable(account, enabled)
        notificationsEnabled = notifications.enabled(account)
    }

    /**
     * Passes null when signed out.
     */
    fun refreshNotificationPermission() { notificationsEnabled = notifications.enabled(user?.id) }

    /**
     * Skips when signed out or disabled, ignores failed requests, and hands the payload on only if
     * the same account is still signed in with notifications still enabled.
     */
    suspend fun pollNotifications() {
        val account = user?.id ?: return
        if (!notificationsEnabled) return
        runCatching { api.accountRequest(account, "/api/account/notifications") }
            .onSuccess { if (user?.id == account && notificationsEnabled) notifications.observe(account, it, locale) }
    }

    /**
     * Throws IllegalStateException when nobody is signed in. The cached session is reused only
     * when both its user and locale match; otherwise it is disposed and a new one built and
     * cached, so switching locale from en to es gives the next call a fresh session for the same
     * user.
     */
    fun directMessages(): DmSession {
        val current = checkNotNull(user).id
        if (dmSession?.user != current || dmSession?.locale != locale) {
            closeDirectMessages()
        }
        return dmSession ?: DmSession(api, current, locale).also { dmSession = it }
    }

    /**
     * Still clears the drafts when no session exists.
     */
    fun closeDirectMessages() { dmSession?.dispose(); dmSession = null; dmDrafts.clear() }

    /**
     * Signed-out records are stored under the literal owner "guest".
     */
    private fun currentLearningOwner(): String = user?.id ?: "guest"

    fun refreshLocalLearning() {
        val owner = currentLearningOwner()
        learningRecords = learningStore.read(owner).records.associateBy { it.modelId }
        guestLearningCount = learningStore.guestCount()
    }

    /**
     * Reloads local records first so the state follows the current owner even when signed out; for
     * a signed-in account it then merges the queued local changes onto the server records and
     * replays each change to the server under the mutex.
     */
    suspend fun syncLearning() {
        refreshLocalLearning()
        val account = user?.id ?: return
        // Only one learning synchronization runs at a time.
        learningSyncLock.withLock {
            // Rechecked after possibly waiting for the lock, since the user may have changed
            // meanwhile.
            if (user?.id != account) return@withLock
            // Any failure ends the sync silently; changes not yet sent stay queued in storage
            // because the snapshot is written after each request.
            runCatching {
                val remote = api.learning()
                if (user?.id != account) return@runCatching
                val snapshot = learningStore.read(account)
                // Applies each queued change onto the server list in queue order, so local edits
                // not yet sent win over the fetched values.
                var records = snapshot.queue.fold(remote, LearningStoreLogic::merge)
                learningStore.write(account, LearningSnapshot(records, snapshot.queue))
                learningRecords = records.associateBy { it.modelId }
                // Each replayed entry leaves this copy whether or not the server returned a
                // record.
                val pending = snapshot.queue.toMutableList()
                for (queued in snapshot.queue) {
                    if (user?.id != account) break
                    val updated = api.updateLearning(
                        account,
                        queued.modelId,
                        queued.at,
                        queued.opened,
                        queued.completed,
                        queued.bookmarked
                    )
                    pending.remove(queued)
                    if (updated != null) {
                        // The server's record replaces the local one, then the still-pending
                        // changes are merged back on; with a queue of open X then bookmark X, once
                        // the open is acknowledged the bookmark is reapplied on top of the
                        // returned record.
                        records = records.filterNot { it.modelId == updated.modelId } + updated
                        pending.forEach { remainingChange -> records = LearningStoreLogic.merge(records, remainingChange) }
                    }
                    // Persist after every request.
                    learningStore.write(account, LearningSnapshot(records, pending.toList()))
                    // The stored snapshot is written either way, but the visible state changes
                    // only if the account is still signed in.
                    if (user?.id == account) learningRecords = records.associateBy { it.modelId }
                }
            }
        }
        // Runs even when signed out or after a failed sync.
        guestLearningCount = learningStore.guestCount()
    }

    /**
     * The change is stored and shown at once; only a signed-in owner triggers a server sync.
     */
    suspend fun markCourseOpened(modelId: String) {
        val owner = currentLearningOwner()
        learningRecords = learningStore.recordChange(owner, modelId, opened = true).records.associateBy { it.modelId }
        guestLearningCount = learningStore.guestCount()
        if (owner != "guest") syncLearning()
    }

    suspend fun toggleCourseBookmark(modelId: String) {
        val owner = currentLearningOwner()
        // Negates the shown flag, with a missing record counting as false, so the first toggle of
        // an unseen course sets it to true.
        val newValue = !(learningRecords[modelId]?.bookmarked ?: false)
        learningRecords = learningStore.recordChange(owner, modelId, bookmarked = newValue).records.associateBy { it.modelId }
        guestLearningCount = learningStore.guestCount()
        if (owner != "guest") syncLearning()
    }

    suspend fun toggleCourseCompleted(modelId: String) {
        val owner = currentLearningOwner()
        val newValue = !(learningRecords[modelId]?.completed ?: false)
        learningRecords = learningStore.recordChange(owner, modelId, completed = newValue).records.associateBy { it.modelId }
        guestLearningCount = learningStore.guestCount()
        if (owner != "guest") syncLearning()
    }

    /**
     * Moves the guest records into the signed-in account, sets the guest count to zero directly,
     * then pushes them to the server.
     */
    suspend fun importGuestLearning() {
        val account = user?.id ?: return
        learningRecords = learningStore.importGuestIntoAccount(account).records.associateBy { it.modelId }
        guestLearningCount = 0
        syncLearning()
    }

    fun exportLocalLearningJson(): String = learningStore.exportJson(currentLearningOwner())

    /**
     * Imports into the current owner's store and shows the records it returns, then syncs when
     * signed in.
     */
    suspend fun importLocalLearningJson(raw: String) {
        val owner = currentLearningOwner()
        learningRecords = learningStore.importJson(owner, raw).records.associateBy { it.modelId }
        guestLearningCount = learningStore.guestCount()
        if (owner != "guest") syncLearning()
    }

    /**
     * Clears only the current owner's records, then reloads so the state and guest count match the
     * store.
     */
    fun clearLocalLearning() {
        learningStore.clear(currentLearningOwner())
        refreshLocalLearning()
    }

    /**
     * Tracking is on only when the summary's own user matches the captured account and it reports
     * tracking.
     */
    suspend fun refreshUnread() {
        val account = user?.id ?: return
        runCatching { api.combinedUnread() }.onSuccess { summary ->
            if (user?.id == account) {
                totalUnread = summary.unread
                trackingEnabled = summary.user?.id == account && summary.tracking
            }
        }
    }

    fun chooseLessonPreferences(value: LessonPreferences) {
        lessonPreferences = value
        prefs.setLesson(value)
    }

    /**
     * Marks the choice explicit, so refreshSession will no longer replace it with the account's
     * language.
     */
    fun chooseLocale(tag: String) {
        locale = normalizeLocaleTag(tag)
        api.locale = locale
        prefs.setLanguage(locale, explicit = true)
    }

    /**
     * The local choice applies at once; the server save runs only when signed in and its failure
     * is ignored.
     */
    suspend fun saveLocaleChoice(tag: String) {
        val normalized = normalizeLocaleTag(tag)
        chooseLocale(normalized)
        val account = user?.id ?: return
        runCatching {
            api.accountRequest(
                account,
                "/api/account/locale",
                "POST",
                JSONObject().put("locale", normalized)
            )
        }
    }

    fun chooseTheme(mode: String) {
        themeMode = mode
        prefs.setTheme(mode)
    }

    /**
     * The generation is captured before the request, so a reply that arrives after a sign-in,
     * sign-out or expiry is ignored. sessionChecked is set after every attempt, whether it
     * succeeded, failed or was discarded.
     */
    suspend fun refreshSession() {
        val generation = sessionGeneration
        runCatching { api.session() }.onSuccess { snapshot ->
            if (generation != sessionGeneration) return@onSuccess
            val nextUser = snapshot.user
            // Switching to a different account drops the previous account's
            // DM session and its stored DM key.
            if (user != null && user?.id != nextUser?.id) {
                closeDirectMessages()
                api.vault.forgetDm()
            }
            user = nextUser
            // Tracking needs a user as well as the snapshot flag.
            trackingEnabled = nextUser != null && snapshot.tracking
            // Follows the session user, becoming null when signed out.
            api.accountId = nextUser?.id
            // The account's language applies unless one was chosen explicitly
            // on this device.
            nextUser?.locale?.let {
                if (!prefs.hasExplicitLanguage()) {
                    // Saved without the explicit flag, so later refreshes can still follow the
                    // account's language.
                    val normalized = normalizeLocaleTag(it); locale = normalized; api.locale = normalized; prefs.setLanguage(normalized, explicit = false)
                }
            }
            // Notifications, permission state and local learning are rebound to the new user
            // before the error is cleared.
            notifications.bind(nextUser?.id)
            refreshNotificationPermission()
            refreshLocalLearning()
            sessionError = null
        }.onFailure {
            if (generation == sessionGeneration) sessionError = it.message
        }
        sessionChecked = true
    }


    /**
     * Sets the count directly without a request.
     */
    fun noteSystemUnread(value: Int) { systemUnread = value }

    /**
     * Signed out means zero; otherwise the count from api.messages(null) is kept only if the same
     * account is still signed in.
     */
    suspend fun refreshSystemUnread() {
        if (user == null) { systemUnread = 0; return }
        val account = user?.id
        runCatching { api.messages(null).unread }
            .onSuccess { if (user?.id == account) systemUnread = it }
    }

    /**
     * Stores the unread count the mark-read call returns, and only for the same account.
     */
    suspend fun markAllMessagesRead() {
        if (user == null) return
        val account = user?.id
        runCatching { api.markMessagesRead(null) }
            .onSuccess { if (user?.id == account) systemUnread = it }
    }

    /**
     * Makes sure the signed-in account has an account-wrapped DM key on the
     * server and in this device's vault. Failures are swallowed so they never
     * block authentication.
     */
    suspend fun syncAccountDmKeyOnAuth(password: String) {
        val account = user?.id ?: return
        // Passwords shorter than eight characters are skipped, as is any call while the Api is
        // bound to another account or none.
        if (password.length < 8 || api.accountId != account) return
        // runCatching is inline, so each return inside it leaves the whole method, and every
        // exception is swallowed.
        runCatching {
            val descriptor = api.dmGet("/api/dm/keys", account).optJSONObject("key")
            if (user?.id != account) return
            // No key on the server: create a password-wrapped key pair on the Default dispatcher,
            // upload it in account mode with its PKCS#8 form, and store the private key in the
            // vault under the id the server assigns.
            if (descriptor == null) {
                val created = withContext(Dispatchers.Default) { createDmKey(password, account) }
                val sealed = created.sealed()
                // The encoded bytes are zeroed once base64 encoding finishes; a key with no
                // encoding ends the method without uploading.
                val pkcs8 = created.privateKey().encoded?.let { encoded ->
                    try { DmCrypto.base64(encoded) } finally { encoded.fill(0) }
                } ?: return
                val body = JSONObject()
                    .put("publicKey", sealed.publicKey)
                    .put("wrappedKey", sealed.wrappedKey)
                    .put("wrapSalt", sealed.wrapSalt)
                    .put("wrapIv", sealed.wrapIv)
                    .put("wrapIterations", sealed.wrapIterations)
                    .put("wrapMode", "account")
                    .put("accountKeyPkcs8", pkcs8)
                    .put("expectedKeyId", JSONObject.NULL)
                val registered = api.dmPost("/api/dm/keys", body, account).optJSONObject("key") ?: return
                storeVaultDmKey(account, registered.getString("id"), created.privateKey())
                return
            }
            val keyId = descriptor.getString("id")
            val publicKey = descriptor.getString("publicKey")
            // A server-held account key is imported; otherwise the password-wrapped key below is
            // unlocked.
            if (!descriptor.isNull("accountKeyPkcs8") && descriptor.optString("accountKeyPkcs8").isNotBlank()) {
                // The server already holds the account key; import it into
                // this device's vault.
                val privateKey = withContext(Dispatchers.Default) {
                    importSyncPrivateKey(descriptor.getString("accountKeyPkcs8"), publicKey)
                }
                storeVaultDmKey(account, keyId, privateKey)
                return
            }
            // Otherwise unlock the password-wrapped key and switch it to
            // account wrapping.
            val sealed = DmCrypto.SealedKey(
                publicKey,
                descriptor.getString("wrappedKey"), descriptor.getString("wrapSalt"),
                descriptor.getString("wrapIv"), descriptor.getInt("wrapIterations")
            )
            // A wrong password or any unlock failure gives null and ends the method without
            // changes.
            val unlocked = runCatching {
                withContext(Dispatchers.Default) { unlockSyncPrivateKey(sealed, password, account) }
            }.getOrNull() ?: return
            // The key reaches the vault before the server post, so it stays on this device even if
            // that post fails.
            storeVaultDmKey(account, keyId, unlocked)
            val pkcs8 = unlocked.encoded?.let { encoded ->
                try { DmCrypto.base64(encoded) } finally { encoded.fill(0) }
            } ?: return
            // A key already in account mode only sends its PKCS#8 with sync-account-unlock; any
            // other mode, with a missing wrapMode read as custom, is switched by wrap-mode with
            // wrapMode set to account.
            val action = if (descriptor.optString("wrapMode", "custom") == "account") "sync-account-unlock" else "wrap-mode"
            val body = JSONObject().put("action", action).put("keyId", keyId).put("accountKeyPkcs8", pkcs8)
            if (action == "wrap-mode") body.put("wrapMode", "account")
            api.dmPost("/api/dm/keys", body, account)
        }
    }

    /**
     * Re-wraps the account DM key with the new password after a password
     * change, or creates an account key when the account has none yet.
     */
    suspend fun rewrapAccountDmKeyOnPasswordChange(currentPassword: String, newPassword: String) {
        val account = user?.id ?: return
        // Same guards as sign-in, applied to the new password.
        if (newPassword.length < 8 || api.accountId != account) return
        runCatching {
            val descriptor = api.dmGet("/api/dm/keys", account).optJSONObject("key")
            if (descriptor == null) {
                syncAccountDmKeyOnAuth(newPassword); return
            }
            // Only account-mode keys are rewrapped; other modes are left untouched.
            if (descriptor.optString("wrapMode", "custom") != "account") return
            val keyId = descriptor.getString("id"); val publicKey = descriptor.getString("publicKey")
            // The private key comes from the server copy when present, else from the vault, else
            // by unlocking with the current password; with no vault copy and a blank current
            // password the method ends.
            val stored = if (!descriptor.isNull("accountKeyPkcs8") &&
                descriptor.optString("accountKeyPkcs8").isNotBlank()
            ) {
                withContext(Dispatchers.Default) {
                    importRewrapPrivateKey(descriptor.getString("accountKeyPkcs8"), publicKey)
                }
            } else {
                // First try this device's vault, then the key wrapped with the
                // current password.
                readVaultDmKey(account, keyId, publicKey) ?: run {
                    if (currentPassword.isBlank()) return
                    val legacy = DmCrypto.SealedKey(
                        publicKey, descriptor.getString("wrappedKey"), descriptor.getString("wrapSalt"),
                        descriptor.getString("wrapIv"), descriptor.getInt("wrapIterations")
                    )
                    withContext(Dispatchers.Default) {
                        unlockRewrapPrivateKey(legacy, currentPassword, account)
                    }
                }
            }
            // The existing private and public key are passed in and the same keyId is sent, so
            // only the wrapping changes.
            val fresh = withContext(Dispatchers.Default) { rewrapSealedKey(stored, publicKey, newPassword, account) }
            // Zeroed after encoding; a key with no encoding ends the method before posting.
            val pkcs8 = stored.encoded?.let { encoded ->
                try { DmCrypto.base64(encoded) } finally { encoded.fill(0) }
            } ?: return
            api.dmPost("/api/dm/keys", JSONObject().put("action", "rewrap").put("keyId", keyId)
                .put("wrapMode", "account").put("wrappedKey", fresh.wrappedKey).put("wrapSalt", fresh.wrapSalt)
                .put("wrapIv", fresh.wrapIv).put("wrapIterations", fresh.wrapIterations)
                .put("accountKeyPkcs8", pkcs8), account)
            // Runs only after dmPost returns, so the vault is updated after the server call.
            storeVaultDmKey(account, keyId, stored)
        }
    }

    /**
     * Writes an id and der JSON as UTF-8 to the vault entry dm:<account> on the IO dispatcher,
     * skipping it if the account has changed. The key bytes and the plaintext are zeroed even if
     * the write throws.
     */
    private suspend fun storeVaultDmKey(account: String, keyId: String, key: PrivateKey) {
        withContext(Dispatchers.IO) {
            if (user?.id != account) return@withContext
            val keyBytes = key.encoded ?: return@withContext
            val plaintext = JSONObject()
                .put("id", keyId)
                .put("der", DmCrypto.base64(keyBytes))
                .toString().toByteArray(Charsets.UTF_8)
            try {
                api.vault.write("dm:$account", plaintext)
            } finally {
                keyBytes.fill(0)
                plaintext.fill(0)
            }
        }
    }

    /**
     * Returns the vault key only when its stored id equals expectedId and verifyPair accepts it
     * against publicKey; a missing entry, another id, bad JSON or any exception gives null. Both
     * buffers are zeroed on every path.
     */
    private suspend fun readVaultDmKey(account: String, expectedId: String, publicKey: String): PrivateKey? = runCatching {
        withContext(Dispatchers.IO) {
            val raw = api.vault.read("dm:$account") ?: return@withContext null
            try {
                val stored = JSONObject(String(raw, Charsets.UTF_8))
                // Only a key with the expected id that matches the public key
                // is accepted.
                if (stored.optString("id") != expectedId) return@withContext null
                val der = DmCrypto.bytes(stored.getString("der"))
                try {
                    // The stored DER is parsed as a PKCS#8 EC private key.
                    val privateKey = KeyFactory.getInstance("EC")
                        .generatePrivate(PKCS8EncodedKeySpec(der))
                    DmCrypto.verifyPair(privateKey, publicKey)
                    privateKey
                } finally { der.fill(0) }
            } finally { raw.fill(0) }
        }
    }.getOrNull()

    /**
     * Bumping the generation first makes an earlier sign-in or session refresh still in flight be
     * ignored, and the check throws if a newer one started meanwhile. Results other than SignedIn
     * are returned without changing state.
     */
    suspend fun signIn(email: String, password: String, code: String? = null): LoginResult {
        val generation = ++sessionGeneration
        val result = api.login(email, password, code)
        check(generation == sessionGeneration) { "The sign-in request was replaced." }
        if (result !is LoginResult.SignedIn) return result
        // Signing in as a different account drops the previous DM session and its vault key.
        if (user != null && user?.id != result.user.id) {
            closeDirectMessages()
            api.vault.forgetDm()
        }
        user = result.user
        api.accountId = result.user.id
        notifications.bind(result.user.id)
        refreshNotificationPermission()
        refreshLocalLearning()
        // Needs api.accountId set above; refreshSession then reloads the full session.
        syncAccountDmKeyOnAuth(password)
        refreshSession()
        return result
    }

    // Registration signs the new account in and sets up its DM key with the
    // given password.
    suspend fun registerAccount(payload: JSONObject, passwordForDm: String): SessionUser {
        // Unlike signIn, errors from register propagate to the caller.
        val generation = ++sessionGeneration
        val nextUser = api.register(payload)
        check(generation == sessionGeneration) { "The registration request was replaced." }
        if (user != null && user?.id != nextUser.id) {
            closeDirectMessages()
            api.vault.forgetDm()
        }
        user = nextUser
        api.accountId = nextUser.id
        notifications.bind(nextUser.id)
        refreshNotificationPermission()
        refreshLocalLearning()
        // An explicit language choice made before registering is saved to the
        // new account.
        if (prefs.hasExplicitLanguage()) {
            // Failure of this save is ignored.
            runCatching {
                api.accountRequest(
                    nextUser.id,
                    "/api/account/locale",
                    "POST",
                    JSONObject().put("locale", locale)
                )
            }
        }
        syncAccountDmKeyOnAuth(passwordForDm)
        refreshSession()
        return nextUser
    }

    suspend fun signOut() {
        // Invalidate unfinished sign-in and session requests.
        sessionGeneration += 1
        notifications.clear()
        notificationsEnabled = false
        notificationRoute = null
        closeDirectMessages()
        api.logout()
        user = null
        trackingEnabled = false
        personalization = Personalization()
        learnerAge = null
        personalizationReady = false
        personalizationAccount = null
        systemUnread = 0
        totalUnread = 0
        // Reloads the guest records now that user is null.
        refreshLocalLearning()
    }
}
