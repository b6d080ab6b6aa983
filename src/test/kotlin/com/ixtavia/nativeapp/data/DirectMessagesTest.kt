/*
 * Runs direct messages end to end against a StandIn server started for each test, with both base
 * URLs pointed at it and two accounts, Ann and Bo, sharing one password. One AppState serves both
 * accounts: session() signs out whoever is current, signs the handle in, refreshes the DM session
 * and opens the thread with the peer. The tests check what each side sees after a send, an edit
 * and a withdrawal, and how the passphrase lock behaves.
 */
package com.ixtavia.nativeapp.data

import androidx.test.core.app.ApplicationProvider
import com.ixtavia.nativeapp.AppState
import com.ixtavia.nativeapp.standin.StandIn
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Direct messages run in this build though their screen is off: two accounts take turns on one device.
@RunWith(RobolectricTestRunner::class)
class DirectMessagesTest {
    private lateinit var stand: StandIn
    private lateinit var state: AppState

    @Before
    fun start() {
        stand = StandIn.start()
        System.setProperty("ixtavia.apiBaseUrl", stand.baseUrl)
        System.setProperty("ixtavia.contentBaseUrl", stand.baseUrl)
        stand.newAccount("Ann", "ann", "ann@example.com", PASSWORD)
        stand.newAccount("Bo", "bo", "bo@example.com", PASSWORD)
        state = AppState(ApplicationProvider.getApplicationContext())
    }

    @After
    fun stop() {
        stand.stop()
        System.clearProperty("ixtavia.apiBaseUrl")
        System.clearProperty("ixtavia.contentBaseUrl")
    }

    // Signs [handle] in (with the emailed code the first time) and opens the thread with [peer].
    private fun session(handle: String, peer: String): DmSession = runBlocking {
        // Signing out first makes the following signIn act for the requested handle, not the
        // previous one.
        if (state.user != null) state.signOut()
        val email = "$handle@example.com"
        if (state.signIn(email, PASSWORD) is LoginResult.NeedsCode) state.signIn(email, PASSWORD, stand.lastCode(email))
        state.directMessages().also {
            it.refresh()
            // The session must reach "ready" before a thread is opened.
            assertEquals("ready", it.phase)
            it.open(peer)
        }
    }

    @Test
    fun twoAccountsExchangeEditAndWithdrawAMessage() {
        session("bo", "ann")
        assertEquals("account", stand.accounts.first { it.handle == "bo" }.dmKey?.getString("wrapMode"))

        val ann = session("ann", "bo")
        assertTrue(ann.canSend)
        assertTrue(runBlocking { ann.send(DmContent("Hello Bo")) })
        assertEquals("Hello Bo", ann.messages.single().content?.text)
        assertFalse("Hello" in stand.directMessages.single().ciphertext)

        val bo = session("bo", "ann")
        assertEquals("Hello Bo", bo.messages.single().content?.text)
        assertFalse(bo.messages.single().mine)

        val annAgain = session("ann", "bo")
        // Passing the existing message as the second argument edits it, so the thread still holds
        // a single message, now flagged edited.
        assertTrue(runBlocking { annAgain.send(DmContent("Hello again, Bo"), annAgain.messages.single()) })
        assertTrue(annAgain.messages.single().edited)

        val boAgain = session("bo", "ann")
        assertEquals("Hello again, Bo", boAgain.messages.single().content?.text)

        val annLast = session("ann", "bo")
        // A withdrawn message stays in the list, flagged, and Bo's side sees the same flag.
        runBlocking { annLast.withdraw(annLast.messages.single()) }
        assertTrue(annLast.messages.single().withdrawn)
        assertTrue(session("bo", "ann").messages.single().withdrawn)
    }

    @Test
    fun aWrongPassphraseIsRefusedOnUnlock() {
        val ann = session("ann", "bo")
        runBlocking {
            ann.lock()
            // With remember = false nothing is kept, and a wrong passphrase leaves the session
            // locked with an error set.
            ann.unlock("not the passphrase", remember = false)
        }
        assertEquals("locked", ann.phase)
        assertNotNull(ann.error)

        // The account password also serves as the DM passphrase; a correct unlock clears the
        // error.
        runBlocking { ann.unlock(PASSWORD, remember = false) }
        assertEquals("ready", ann.phase)
        assertNull(ann.error)
    }

    private companion object {
        /**
         * Shared by both accounts for sign-in and for DM unlock.
         */
        const val PASSWORD = "correct horse 42"
    }
}
