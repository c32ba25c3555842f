package com.altatix.dashboard.store

import com.altatix.cache.DiskCache
import com.altatix.cache.DiskPolicy
import com.altatix.cache.DiskSpace
import com.altatix.git.GitCommitStore
import com.altatix.git.GitFileChange
import java.nio.file.Path
import java.time.Duration

/**
 * Disk tier for a commit's changed files, keyed by repository folder and SHA and encoded
 * with [CommitCodec].
 */
internal class DiskCommitStore(private val space: DiskSpace) : GitCommitStore {

    /** Entries that fail to decode are left out of the result. */
    override fun load(folder: Path, shas: Collection<String>): Map<String, List<GitFileChange>> {
        // The folder's path string scopes the keys; SHAs not on disk are simply absent.
        val found = space.getAll(folder.toString(), shas)
        // Twice the size leaves room under the default 0.75 load factor without rehashing.
        val read = HashMap<String, List<GitFileChange>>(found.size * 2)
        // An undecodable entry is dropped, so the caller sees the same thing as a missing SHA.
        found.forEach { (sha, bytes) -> CommitCodec.decode(bytes)?.let { read[sha] = it } }
        return read
    }

    override fun save(folder: Path, changes: Map<String, List<GitFileChange>>) {
        space.putAll(folder.toString(), changes.mapValues { (_, files) -> CommitCodec.encode(files) })
    }

    companion object {
        /** The disk space's name and its format version. */
        const val SPACE = "git-commits"

        /**
         * This is separate from the FORMAT byte that CommitCodec checks per entry.
         */
        const val VERSION = 1

        /** How long an entry may go unused under the space's policy. */
        val IDLE: Duration = Duration.ofDays(90)

        /** Opens this store's space in [cache]. */
        fun space(cache: DiskCache): DiskSpace =
            cache.space(SPACE, VERSION, DiskPolicy(IDLE))
    }
}
