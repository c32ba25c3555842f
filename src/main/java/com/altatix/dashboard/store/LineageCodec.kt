package com.altatix.dashboard.store

import com.altatix.git.GitRemoval
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.util.zip.DeflaterOutputStream
import java.util.zip.InflaterInputStream

/**
 * Binary codec for one traced commit's removals — what [DiskLineageStore] stores per SHA.
 *
 * One value carries two different answers: a `removals` list, and `null` meaning the blame
 * could not be resolved. The format keeps that distinction rather than collapsing it to an
 * empty list, because "resolved, nothing left" and "could not resolve" are different answers.
 */
internal object LineageCodec {

    /**
     * Independent of CommitCodec's FORMAT; only this codec's layout changes should bump it.
     */
    private const val FORMAT = 1

    /** A sanity cap against a corrupt header; no real lineage holds anywhere near this many. */
    private const val MAX_REMOVALS = 5_000_000

    /** A `null` [removals] means blame did not resolve. */
    class Traced(val removals: List<GitRemoval>?)

    fun encode(removals: List<GitRemoval>?): ByteArray {
        val bytes = ByteArrayOutputStream()
        DataOutputStream(DeflaterOutputStream(bytes)).use { out ->
            out.writeByte(FORMAT)
            // Unresolved writes false and a count of 0, which is the only shape decode accepts for
            // it.
            out.writeBoolean(removals != null)
            out.writeInt(removals?.size ?: 0)
            removals?.forEach { removal ->
                CommitCodec.text(out, removal.path)
                CommitCodec.text(out, removal.origin)
                out.writeInt(removal.lines)
            }
        }
        /**
         * Taken after use closes the streams, so the deflater has written its end.
         */
        return bytes.toByteArray()
    }

    /**
     * `null` for bytes this build cannot read, or any fragment a corruption shaped into a
     * structurally impossible value — an unresolved answer that still claims removals exist
     * is no answer we could have written, so it is refused.
     */
    @Suppress("TooGenericExceptionCaught")
    fun decode(bytes: ByteArray): Traced? {
        return try {
            DataInputStream(InflaterInputStream(bytes.inputStream())).use { input ->
                if (input.readUnsignedByte() != FORMAT) return null
                val resolved = input.readBoolean()
                val count = input.readInt()
                if (count !in 0..MAX_REMOVALS) return null
                // A count above 0 on an unresolved answer is something encode never writes.
                if (!resolved && count != 0) return null
                // The capacity is capped so a corrupt count cannot force a huge allocation up
                // front.
                val removals = ArrayList<GitRemoval>(count.coerceAtMost(1024))
                repeat(count) {
                    removals += GitRemoval(
                        path = CommitCodec.text(input),
                        origin = CommitCodec.text(input),
                        lines = input.readInt(),
                    )
                }
                if (input.read() != -1) return null // anything trailing is not our payload
                // The empty list read for an unresolved answer becomes null again, so "resolved,
                // nothing left" stays distinct.
                Traced(if (resolved) removals else null)
            }
        } catch (e: Throwable) {
            // Any failure, such as truncation, a bad deflate stream or an oversize text, reads as
            // a miss.
            null
        }
    }
}
