package com.altatix.dashboard.store

import com.altatix.git.GitFileChange
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.util.zip.DeflaterOutputStream
import java.util.zip.InflaterInputStream

/**
 * Binary codec for a commit's changed files, the payload [DiskCommitStore] keeps per SHA.
 * Strings go through [text], which writes an int length prefix.
 *
 * Layout, compressed whole: a version byte, the file count (an int), then per file the code
 * byte → added → removed → binary (one boolean byte) → path → optional old path. A status the
 * format doesn't know travels as a sentinel byte followed by its name, so it round-trips
 * instead of failing the decode.
 *
 * [decode] is `null`-on-anything (corruption, truncation, an unknown version).
 */
internal object CommitCodec {

    /** The current format. Bump it when the layout changes; older bytes then read as misses. */
    private const val FORMAT = 1

    /** The statuses the format can name in a single byte; anything else rides as a name. */
    private val STATUSES = listOf("added", "modified", "deleted", "renamed")

    /** The sentinel byte for an unknown status, followed by its name as a text field. */
    private const val OTHER_STATUS = 0xFF

    /**
     * Sanity caps against a corrupt header: a file count no real commit reaches, and the
     * longest text field (in bytes or chars) the reader accepts.
     */
    private const val MAX_FILES = 5_000_000
    /**
     * 1 shl 20 is 1,048,576, the cap on UTF-8 bytes or UTF-16 chars in one text field; a larger
     * length is refused on read.
     */
    private const val MAX_TEXT = 1 shl 20

    fun encode(files: List<GitFileChange>): ByteArray {
        val bytes = ByteArrayOutputStream()
        DataOutputStream(DeflaterOutputStream(bytes)).use { out ->
            out.writeByte(FORMAT)
            out.writeInt(files.size)
            for (file in files) {
                val code = STATUSES.indexOf(file.status)
                // A status missing from STATUSES gets the 0xFF sentinel, and its name is written
                // right after it.
                out.writeByte(if (code < 0) OTHER_STATUS else code)
                if (code < 0) text(out, file.status)
                out.writeInt(file.added)
                out.writeInt(file.removed)
                out.writeBoolean(file.binary)
                text(out, file.path)
                // A presence flag, so a null old path stays distinct from any string.
                out.writeBoolean(file.oldPath != null)
                file.oldPath?.let { text(out, it) }
            }
        }
        // Read only after use has closed the streams, which finishes the deflater; reading inside
        // the block would give a truncated stream that decode rejects.
        return bytes.toByteArray()
    }

    /**
     * `null` for bytes this build can't read — an older format after a version bump, or a
     * fragment a corruption shaped enough to trip a structural check.
     */
    @Suppress("TooGenericExceptionCaught")
    fun decode(bytes: ByteArray): List<GitFileChange>? {
        return try {
            DataInputStream(InflaterInputStream(bytes.inputStream())).use { input ->
                if (input.readUnsignedByte() != FORMAT) return null
                val count = input.readInt()
                if (count !in 0..MAX_FILES) return null
                // The initial capacity is capped so a corrupt but in-range count cannot
                // preallocate millions of slots.
                val files = ArrayList<GitFileChange>(count.coerceAtMost(1024))
                repeat(count) {
                    val code = input.readUnsignedByte()
                    // Codes 4 through 254 name no status and make the entry unreadable.
                    val status = if (code == OTHER_STATUS) text(input) else STATUSES.getOrNull(code) ?: return null
                    val added = input.readInt()
                    val removed = input.readInt()
                    val binary = input.readBoolean()
                    val path = text(input)
                    val oldPath = if (input.readBoolean()) text(input) else null
                    files += GitFileChange(
                        path = path, oldPath = oldPath, status = status,
                        added = added, removed = removed, binary = binary,
                    )
                }
                if (input.read() != -1) return null // anything trailing is not our payload
                files
            }
        } catch (e: Throwable) {
            null
        }
    }

    /**
     * A length-prefixed string that survives ANY `String`, lone surrogates included — which
     * UTF-8 encoding would replace. A string without surrogates is written as
     * `int length + UTF-8 bytes`; one carrying a surrogate rides as its UTF-16 code units
     * instead (length written negated, `-len - 1`, so the reader tells the forms apart).
     */
    fun text(out: DataOutputStream, value: String) {
        if (value.any { it.isSurrogate() }) {
            // For 3 chars this writes -4. Empty and UTF-8 lengths are 0 or more, so the two forms
            // never collide.
            out.writeInt(-value.length - 1)
            value.forEach { out.writeChar(it.code) }
        } else {
            val utf8 = value.toByteArray(Charsets.UTF_8)
            out.writeInt(utf8.size)
            out.write(utf8)
        }
    }

    fun text(input: DataInputStream): String {
        val raw = input.readInt()
        return if (raw < 0) {
            // Int.MIN_VALUE maps to Int.MAX_VALUE here because of overflow, and the range check
            // refuses it.
            raw.let { -it - 1 }.also { require(it in 0..MAX_TEXT) { "not a text" } }
                .let { CharArray(it) { input.readChar() }.concatToString() }
        } else {
            require(raw <= MAX_TEXT) { "not a text" }
            // readNBytes returns fewer bytes at end of stream instead of throwing, hence the size
            // check.
            val utf8 = input.readNBytes(raw)
            require(utf8.size == raw) { "cut short" }
            utf8.toString(Charsets.UTF_8)
        }
    }
}
