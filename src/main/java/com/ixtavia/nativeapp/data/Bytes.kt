/*
 * Hex-encodes bytes, hashes them with SHA-256 as hex, and reads a stream into memory under a cap.
 */
package com.ixtavia.nativeapp.data

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.security.MessageDigest

internal fun ByteArray.hex() = joinToString("") { "%02x".format(it) }

internal fun ByteArray.sha256() = MessageDigest.getInstance("SHA-256").digest(this).hex()

internal fun InputStream.bounded(limit: Int): ByteArray {
    val output = ByteArrayOutputStream()
    val chunk = ByteArray(16 * 1024)
    while (true) {
        val read = read(chunk)
        if (read == -1) return output.toByteArray()
        // Throws IllegalArgumentException once the total would pass the limit; exactly limit bytes
        // is allowed.
        require(output.size() + read <= limit)
        output.write(chunk, 0, read)
    }
}
