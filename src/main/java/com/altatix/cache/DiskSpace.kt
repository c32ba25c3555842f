/*
 * Stores byte values on disk under a root folder, one file per folder-and-key pair, with each file
 * name taken from truncated SHA-256 hashes and each file starting with a 4-byte version header.
 * get reads the file and deletes it if it is too short or of another version; otherwise it resets
 * the file's modification time, so sweep's cutoff measures time since the last read. put writes to
 * a temporary file beside the target and renames it into place, so a reader sees either the old
 * entry or the whole new one. report, clear and sweep all walk every regular file under the root,
 * whatever folder it belongs to.
 */
package com.altatix.cache

import java.io.IOException
import java.nio.ByteBuffer
import java.nio.file.Files
import java.nio.file.NoSuchFileException
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.FileTime
import java.security.MessageDigest
import kotlin.io.path.deleteIfExists
import kotlin.io.path.isRegularFile

/**
 * Bytes per folder and key on disk; entries of another version read as a miss. Each entry is a
 * file `<root>/<hash of folder>/<hash of key>`: the version as 4 bytes, then the value.
 */
class DiskSpace internal constructor(
    private val root: Path,
    private val spaceName: String,
    private val version: Int,
    private val policy: DiskPolicy,
) {
    val name: String get() = spaceName

    fun get(folder: String, key: String): ByteArray? {
        val file = fileOf(folder, key)
        val bytes = try {
            Files.readAllBytes(file)
        } catch (_: NoSuchFileException) {
            return null
        }
        // A file shorter than the header, or written under another version, is deleted here, so a
        // version bump clears old entries one by one as they are read.
        if (bytes.size < HEADER || ByteBuffer.wrap(bytes).getInt(0) != version) {
            file.deleteIfExists()
            return null
        }
        // Reading counts as use for the idle expiry.
        try {
            // If the time cannot be set, the value is still returned; the entry may then be swept
            // as if it had not been read.
            Files.setLastModifiedTime(file, FileTime.fromMillis(System.currentTimeMillis()))
        } catch (_: IOException) {
        }
        return bytes.copyOfRange(HEADER, bytes.size)
    }

    fun put(folder: String, key: String, value: ByteArray) {
        val file = fileOf(folder, key)
        Files.createDirectories(file.parent)
        // The temporary file sits in the target's own folder so the rename stays on one file
        // store, which ATOMIC_MOVE requires.
        val temp = Files.createTempFile(file.parent, file.fileName.toString(), TEMP)
        try {
            Files.write(temp, ByteBuffer.allocate(HEADER + value.size).putInt(version).put(value).array())
            Files.move(temp, file, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
        } finally {
            // After a successful move the temporary path no longer exists, so this only cleans up
            // after a failed write or move.
            temp.deleteIfExists()
        }
    }

    fun getAll(folder: String, keys: Collection<String>): Map<String, ByteArray> =
        keys.mapNotNull { key -> get(folder, key)?.let { key to it } }.toMap()

    fun putAll(folder: String, values: Map<String, ByteArray>) {
        values.forEach { (key, value) -> put(folder, key, value) }
    }

    internal fun report(): CacheReport {
        val files = files()
        // A file that vanishes between the walk and the size read counts as 0 bytes.
        val bytes = files.sumOf { runCatching { Files.size(it) }.getOrDefault(0L) }
        return CacheReport(
            spaceName, "disk", bytesHeld = bytes, itemsHeld = files.size.toLong(),
            measured = "version $version · idle ${CacheRegistry.words(policy.idle)}",
        )
    }

    internal fun clear() {
        files().forEach { it.deleteIfExists() }
    }

    /** Removes the entries unread for the policy's idle time. */
    internal fun sweep() {
        // Example: with a 30-day idle time, a file last touched 31 days ago is older than this
        // cutoff and is deleted.
        val before = System.currentTimeMillis() - policy.idle.toMillis()
        files().forEach { file ->
            val modified = runCatching { Files.getLastModifiedTime(file).toMillis() }.getOrNull() ?: return@forEach
            if (modified < before) file.deleteIfExists()
        }
    }

    private fun files(): List<Path> {
        if (!Files.isDirectory(root)) return emptyList()
        return Files.walk(root).use { paths -> paths.filter { it.isRegularFile() }.toList() }
    }

    /**
     * Hashing both parts turns any folder or key text into a fixed 32-hex-digit name that is safe
     * to use as a path segment.
     */
    private fun fileOf(folder: String, key: String): Path = root.resolve(hash(folder)).resolve(hash(key))

    private companion object {
        const val HEADER = 4
        const val TEMP = ".tmp"

        /** The first 32 hex digits of the text's SHA-256. */
        fun hash(text: String): String =
            MessageDigest.getInstance("SHA-256").digest(text.toByteArray())
                .joinToString("") { "%02x".format(it) }
                .take(32)
    }
}
