/*
 * Checks the DM key helpers. createDmKey seals a new key under a password and an account id.
 * unlockSyncPrivateKey opens it only when both match, and throws GeneralSecurityException
 * otherwise. rewrapSealedKey seals the unlocked private key again under a new password, and that
 * copy yields the same encoded key bytes.
 */
package com.ixtavia.nativeapp.data

import com.ixtavia.nativeapp.createDmKey
import com.ixtavia.nativeapp.rewrapSealedKey
import com.ixtavia.nativeapp.unlockSyncPrivateKey
import java.security.GeneralSecurityException
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class DmCryptoTest {
    @Test
    fun keyIsMadeWrappedAndUnlockedOnlyWithItsPassword() {
        val created = createDmKey("correct horse", "account-1")
        val unlocked = unlockSyncPrivateKey(created.sealed(), "correct horse", "account-1")
        assertArrayEquals(created.privateKey().encoded, unlocked.encoded)
        assertThrows(GeneralSecurityException::class.java) {
            unlockSyncPrivateKey(created.sealed(), "wrong password", "account-1")
        }
        // A key sealed for one account does not open for another.
        assertThrows(GeneralSecurityException::class.java) {
            unlockSyncPrivateKey(created.sealed(), "correct horse", "account-2")
        }
        // Rewrapping needs only the unlocked private key and the sealed public key, not the old
        // password.
        val rewrapped = rewrapSealedKey(unlocked, created.sealed().publicKey(), "new password", "account-1")
        assertArrayEquals(unlocked.encoded, unlockSyncPrivateKey(rewrapped, "new password", "account-1").encoded)
    }
}
