package com.altatix.dashboard.store

import com.altatix.cache.DiskCache
import com.altatix.cache.DiskPolicy
import com.altatix.cache.DiskSpace
import com.altatix.git.GitRemoval
import java.nio.file.Path
import java.time.Duration

/**
 * Disk tier for traced removals, keyed by repository folder and SHA and encoded with
 * [LineageCodec].
 */
internal class DiskLineageStore(private val space: DiskSpace) {

    /** Entries that fail to decode are left out of the result. */
    fun load(folder: Path, shas: Collection<String>): Map<String, LineageCodec.Traced> {
        val found = space.getAll(folder.toString(), shas)
        val read = HashMap<String, LineageCodec.Traced>(found.size * 2)
        // A decoded Traced with null removals is kept, which differs from an absent key (no entry
        // or unreadable bytes).
        found.forEach { (sha, bytes) -> LineageCodec.decode(bytes)?.let { read[sha] = it } }
        return read
    }

    /**
     * A null list is stored as "unresolved", not skipped, so it can be told apart from a SHA never
     * traced.
     */
    fun save(folder: Path, traced: Map<String, List<GitRemoval>?>) {
        space.putAll(folder.toString(), traced.mapValues { (_, removals) -> LineageCodec.encode(removals) })
    }

    companion object {
        /** The disk space's name and its format version. */
        const val SPACE = "git-lineage"

        const val VERSION = 1

        /** As long as [DiskCommitStore.IDLE]. */
        val IDLE: Duration = Duration.ofDays(90)

        /**
         * It has its own space name, so lineage and commit entries never share keys.
         */
        fun space(cache: DiskCache): DiskSpace =
            cache.space(SPACE, VERSION, DiskPolicy(IDLE))
    }
}
