/*
 * Tests LocalLearningStore with Robolectric's application context. Each recordChange updates an
 * account's record and appends a timestamped change to that account's queue.
 * LearningStoreLogic.merge then folds queued changes over records from the server. A separate test
 * moves guest records into an account.
 */
package com.ixtavia.nativeapp.data

import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LocalLearningStoreTest {
    private val store = LocalLearningStore(ApplicationProvider.getApplicationContext())

    @Test
    fun changesAreQueuedAndAStaleChangeDoesNotUndoANewerOne() {
        store.recordChange("account-1", "optics", opened = true, nowMillis = 1_000)
        store.recordChange("account-1", "optics", completed = true, nowMillis = 2_000)
        // A clock behind the last change still yields a later timestamp.
        val snapshot = store.recordChange("account-1", "optics", bookmarked = true, nowMillis = 500)
        // The change stamped 500 is lifted to 2_001, one past the last change, so queue order and
        // time order agree.
        assertEquals(listOf(1_000L, 2_000L, 2_001L), snapshot.queue.map { it.at })
        assertEquals(LearningRecord("optics", 1_000, true, 2_000, true, 2_001), store.read("account-1").records.single())

        // The server has since marked the lesson not completed, later than the queued change.
        val remote = listOf(LearningRecord("optics", 0, false, 3_000, false, 0))
        // Each queued change is folded in order over the remote list; a field follows whichever
        // side changed it later, so completion stays false (3_000 beats 2_000) while opened and
        // bookmarked come from the queue.
        val merged = snapshot.queue.fold(remote, LearningStoreLogic::merge)
        assertEquals(LearningRecord("optics", 1_000, false, 3_000, true, 2_001), merged.single())
    }

    @Test
    fun guestRecordsMoveIntoTheAccountOnce() {
        store.recordChange("guest", "optics", opened = true, nowMillis = 1_000)
        store.recordChange("account-1", "waves", bookmarked = true, nowMillis = 1_500)
        // The guest's optics joins account-1's waves, both queued changes are carried, and the
        // guest store is left empty.
        val merged = store.importGuestIntoAccount("account-1")
        assertEquals(setOf("optics", "waves"), merged.records.map { it.modelId }.toSet())
        assertEquals(2, merged.queue.size)
        assertEquals(0, store.guestCount())
        assertEquals(LearningSnapshot(), store.read("guest"))
    }
}
