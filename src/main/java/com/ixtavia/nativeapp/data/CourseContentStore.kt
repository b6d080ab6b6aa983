/*
 * Keeps offline lesson content on disk as hash-named blobs under "files", one snapshot directory
 * per manifest under "snapshots" named by the manifest's SHA-256, and a "current" file holding
 * that hash. install checks a descriptor against the raw manifest, then stages each unique blob by
 * reusing a valid committed file, reading it from the existing library, or calling fetch. It
 * builds the snapshot in a temporary directory, moves it into place and swaps the pointer, both
 * atomically. current reads the pointer back, re-hashes that snapshot's manifest and loads the
 * library from it. After a swap, snapshots other than the new and previous ones are removed, and
 * so are blobs that no snapshot lists.
 */
package com.ixtavia.nativeapp.data

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.UUID
import org.json.JSONObject

class CourseContentStore(directory: File) {
    /**
     * Canonical so that the canonical-versus-absolute checks below compare like with like under
     * this root.
     */
    private val root = directory.canonicalFile
    private val hashPattern = Regex("[a-f0-9]{64}")

    fun currentHash(): String? = runCatching {
        // The length check caps the read at 64 bytes. A missing pointer, an unreadable one or one
        // that is not exactly 64 lowercase hex characters yields null.
        File(root, "current").takeIf { it.length() <= 64 }?.readText()?.takeIf(hashPattern::matches)
    }.getOrNull()

    fun current(): OfflineLibrary? {
        val hash = currentHash() ?: return null
        val snapshot = File(root, "snapshots/$hash")
        val matches = runCatching {
            // A snapshot whose manifest no longer hashes to the pointer value is treated as absent
            // rather than loaded.
            FileInputStream(File(snapshot, "manifest.json")).use { it.bounded(8 * 1024 * 1024).sha256() == hash }
        }.getOrDefault(false)
        if (!matches) return null
        // Rejects any path whose canonical form differs from its absolute form, such as a symlink
        // or a ".." segment, and anything that is not a regular file.
        return OfflineLibrary.load(false) { path -> File(snapshot, path).also { require(it.canonicalFile == it.absoluteFile && it.isFile) }.inputStream() }
    }

    fun install(
        descriptor: ByteArray,
        raw: ByteArray,
        existing: OfflineLibrary?,
        fetch: (OfflineEntry) -> InputStream
    ): Boolean {
        // Caps the descriptor at 256 KiB and the manifest at 8 MiB before any parsing.
        require(descriptor.size <= 256 * 1024 && raw.size <= 8 * 1024 * 1024)
        val descriptorJson = JSONObject(String(descriptor, Charsets.UTF_8))
        val rawHash = raw.sha256()
        require(descriptorJson.getInt("schema") == 1 && descriptorJson.getString("kind") == "ixtavia-public-lessons" && descriptorJson.getInt("runtime") == 1)
        // Binds the descriptor to these exact manifest bytes by both hash and length.
        require(descriptorJson.getString("manifestSha256") == rawHash && descriptorJson.getInt("manifestBytes") == raw.size)
        val manifest = OfflineManifest(String(raw, Charsets.UTF_8))
        require(descriptorJson.getString("revision") == manifest.revision)
        val courses = descriptorJson.getJSONObject("courses")
        val keys = courses.keys().asSequence().toSet()
        // The descriptor's course names must equal the manifest's set exactly, with none extra and
        // none missing.
        require(keys == manifest.courses)
        keys.forEach { require(hashPattern.matches(courses.getString(it))) }

        val entries = manifest.entries.values.distinctBy { it.sha256 }
        entries.groupBy { it.sha256 }.values.forEach { require(it.map(OfflineEntry::bytes).distinct().size == 1) }
        val unique = entries.sumOf(OfflineEntry::bytes)
        // Total size of the distinct blobs must be between 1 byte and 768 MiB and match the
        // declared uniqueBytes.
        require(unique in 1L..768L * 1024 * 1024 && descriptorJson.getLong("uniqueBytes") == unique)

        val active = OfflineLibrary.newest(existing, current())
        // Returns false without touching disk when the manifest is not newer than the newer of the
        // caller's library and the stored one.
        if (active != null && !manifest.isNewerThan(active.manifest)) return false
        if (currentHash() == rawHash) return false

        root.mkdirs()
        // For example, 100 MiB of blobs needs more than 264 MiB free.
        require(root.usableSpace > unique * 2 + 64 * 1024 * 1024)
        val files = File(root, "files").apply { mkdirs() }
        val snapshots = File(root, "snapshots").apply { mkdirs() }
        // The dot prefix keeps this directory out of the hash-named pruning below.
        val incoming = File(snapshots, ".incoming-${UUID.randomUUID()}").apply { mkdirs() }
        // Read before the swap so the prune step keeps the snapshot that was current until now.
        val previous = currentHash()
        try {
            val staged = File(incoming, "files").apply { mkdirs() }
            val previousByHash = existing?.manifest?.entries?.values?.associateBy { it.sha256 } ?: emptyMap()
            entries.forEach { entry ->
            val committed = File(files, entry.sha256)
            if (!valid(committed, entry)) {
                val partial = File(files, ".${entry.sha256}.partial")
                try {
                    val oldEntry = previousByHash[entry.sha256]
                    // If opening from the old library throws, the blob is fetched instead.
                    val source = oldEntry?.let { runCatching { existing!!.open(it) }.getOrNull() } ?: fetch(entry)
                    source.use { input ->
                        FileOutputStream(partial).use { output ->
                            val digest = MessageDigest.getInstance("SHA-256")
                            val buffer = ByteArray(65536)
                            var copied = 0L
                            while (true) {
                                val read = input.read(buffer)
                                if (read == -1) break
                                copied += read
                                // Stops as soon as the stream exceeds the declared size instead of
                                // reading it to the end.
                                require(copied <= entry.bytes)
                                output.write(buffer, 0, read)
                                digest.update(buffer, 0, read)
                            }
                            require(copied == entry.bytes && digest.digest().hex() == entry.sha256)
                            // Synced before the rename, so a committed name never points at
                            // unflushed data.
                            output.fd.sync()
                        }
                    }
                    // After a successful move the finally block's delete finds nothing. On failure
                    // it removes the leftover partial file.
                    Files.move(partial.toPath(), committed.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
                } finally {
                    partial.delete()
                }
            }
            // Shared blobs are hard-linked into the snapshot, falling back to a copy.
            val link = File(staged, entry.sha256)
            runCatching { Files.createLink(link.toPath(), committed.toPath()) }
                .onFailure { committed.copyTo(link, overwrite = true) }
            }
            File(incoming, "manifest.json").writeBytes(raw)
            // Trial load of the staged snapshot, before anything visible changes.
            require(OfflineLibrary.load(false) { FileInputStream(File(incoming, it)) } != null)

            val snapshot = File(snapshots, rawHash)
            if (snapshot.exists()) snapshot.deleteRecursively()
            Files.move(incoming.toPath(), snapshot.toPath(), StandardCopyOption.ATOMIC_MOVE)
            val pointer = File(root, ".current-${UUID.randomUUID()}")
            pointer.outputStream().use {
                it.write(rawHash.toByteArray())
                it.fd.sync()
            }
            // The pointer is written to a temporary file, synced, then renamed over "current", so
            // readers see either the old hash or the new one.
            Files.move(pointer.toPath(), File(root, "current").toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
            snapshots.listFiles()?.filter { it.isDirectory && hashPattern.matches(it.name) && it.name != rawHash && it.name != previous }?.forEach { it.deleteRecursively() }
            val referenced = snapshots.listFiles()?.filter { hashPattern.matches(it.name) }
                ?.flatMap { File(it, "files").listFiles()?.map(File::getName).orEmpty() }?.toSet().orEmpty()
            // Snapshots hold their own links or copies, so deleting a blob here leaves existing
            // snapshots intact.
            files.listFiles()?.filter { hashPattern.matches(it.name) && it.name !in referenced }?.forEach(File::delete)
            return true
        } catch (error: Throwable) {
            incoming.deleteRecursively()
            throw error
        } finally {
            // Runs on success too, but the move has already renamed the directory away by then.
            incoming.deleteRecursively()
        }
    }

    private fun valid(file: File, entry: OfflineEntry): Boolean = runCatching {
        // Cheap checks come first. The full SHA-256 is computed only when the size matches, and
        // any I/O error counts as invalid.
        file.canonicalFile == file.absoluteFile && file.isFile && file.length() == entry.bytes &&
            FileInputStream(file).use { input ->
                val digest = MessageDigest.getInstance("SHA-256")
                val buffer = ByteArray(65536)
                while (true) {
                    val read = input.read(buffer)
                    if (read == -1) break
                    digest.update(buffer, 0, read)
                }
                digest.digest().hex() == entry.sha256
            }
    }.getOrDefault(false)
}
