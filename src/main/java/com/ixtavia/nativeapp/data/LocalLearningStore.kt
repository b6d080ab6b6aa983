/*
 * Keeps one encoded LearningSnapshot per owner in private SharedPreferences, with blank owners
 * sharing the guest key. Each read-modify-write runs under one lock, and synchronized is
 * reentrant, so the nested read and write calls inside those blocks do not deadlock. Each snapshot
 * pairs merged per-model records with a queue of raw changes kept to the newest 500. Guest data
 * can be folded into an account, after which it is deleted.
 */
package com.ixtavia.nativeapp.data

import android.content.Context

class LocalLearningStore(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences("ixtavia_learning_v2", Context.MODE_PRIVATE)
    private val lock = Any()

    private fun key(owner: String) = "store:${owner.ifBlank { "guest" }}"

    fun read(owner: String): LearningSnapshot = synchronized(lock) {
        LearningStoreLogic.decode(prefs.getString(key(owner), null))
    }

    fun write(owner: String, snapshot: LearningSnapshot) {
        synchronized(lock) {
            prefs.edit().putString(key(owner), LearningStoreLogic.encode(snapshot)).apply()
        }
    }

    fun clear(owner: String) = synchronized(lock) {
        prefs.edit().remove(key(owner)).apply()
    }

    fun recordChange(owner: String, modelId: String, opened: Boolean? = null, completed: Boolean? = null, bookmarked: Boolean? = null, nowMillis: Long = System.currentTimeMillis()): LearningSnapshot = synchronized(lock) {
        val current = read(owner)
        val previous = current.records.firstOrNull { it.modelId == modelId }
        // The stamp is at least one past the record's completedAt and bookmarkedAt, even if the
        // clock went back: with completedAt 2000 and now 1500 it becomes 2001.
        val timestamp = maxOf(nowMillis, maxOf((previous?.completedAt ?: 0L) + 1L, (previous?.bookmarkedAt ?: 0L) + 1L))
        val change = LearningChange(modelId, timestamp, opened, completed, bookmarked)
        // The change is merged into the records and also appended to the queue.
        val next = LearningSnapshot(LearningStoreLogic.merge(current.records, change), (current.queue + change).takeLast(500))
        write(owner, next)
        next
    }

    fun importGuestIntoAccount(accountId: String): LearningSnapshot = synchronized(lock) {
        require(accountId.isNotBlank() && accountId != "guest")
        val guest = read("guest")
        val account = read(accountId)
        // A guest with records but an empty queue still transfers, through changes rebuilt from
        // those records.
        val changes = guest.queue.ifEmpty { LearningStoreLogic.changesFromRecords(guest.records) }
        val records = changes.fold(account.records) { acc, change -> LearningStoreLogic.merge(acc, change) }
        val next = LearningSnapshot(records, (account.queue + changes).takeLast(500))
        write(accountId, next)
        // The guest entry is cleared only after the account has been written.
        clear("guest")
        next
    }

    /**
     * The pending queue is dropped, so an export holds only records.
     */
    fun exportJson(owner: String): String = read(owner).let { LearningStoreLogic.encode(it.copy(queue = emptyList())) }
    fun importJson(owner: String, rawJson: String): LearningSnapshot = synchronized(lock) {
        val imported = ForumJson.learning(rawJson)
        val importedChanges = LearningStoreLogic.changesFromRecords(imported)
        val current = read(owner)
        val records = importedChanges.fold(current.records) { acc, change -> LearningStoreLogic.merge(acc, change) }
        // A guest keeps no queue after an import.
        val next = LearningSnapshot(records, if (owner == "guest") emptyList() else (current.queue + importedChanges).takeLast(500))
        write(owner, next)
        next
    }

    /**
     * Counts records that were opened, bookmarked or completed.
     */
    fun guestCount(): Int = read("guest").records.count { it.openedAt > 0 || it.bookmarked || it.completed }
}
