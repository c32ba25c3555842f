package com.altatix.git

import java.nio.file.Path
import java.time.Duration
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope

/**
 * Commit histories per folder and branch. A commit's file changes come from memory, then from
 * [store], and only the rest are diffed by [read] (which saves them through the store it is
 * handed); what lies idle past [IDLE] is dropped.
 */
class GitHistoryCache(
    private val scope: CoroutineScope,
    private val store: GitCommitStore = GitCommitStore.NONE,
    /** Reads a folder's history since a time on a branch, its file changes through the given store. */
    private val read: suspend (Path, Long?, String?, GitCommitStore) -> GitHistory?,
) {
    /** The file changes held for one folder and branch, and when they were last used. */
    private class Held {
        /**
         * Keyed by commit sha. It is concurrent because every call for this folder and branch
         * shares it.
         */
        val files = ConcurrentHashMap<String, List<GitFileChange>>()
        /**
         * Volatile so a time set by one call is seen by the idle sweep of another.
         */
        @Volatile var used = System.currentTimeMillis()
    }

    /**
     * Keyed by the folder's string form and the branch, where null means HEAD.
     */
    private val held = ConcurrentHashMap<Pair<String, String?>, Held>()
    private val readCount = AtomicInteger()
    private val diffCount = AtomicInteger()

    /** History reads served. */
    val reads: Int get() = readCount.get()

    /** Folders and branches held. */
    val size: Int get() = held.size

    /** Commits diffed. */
    val diffed: Int get() = diffCount.get()

    /** Estimated bytes held in memory. */
    val kept: Long
        get() = held.values.sumOf { entry ->
            entry.files.values.sumOf { files ->
                files.sumOf { 64L + (it.path.length + (it.oldPath?.length ?: 0) + it.status.length) * 2L }
            }
        }

    /** The commits of [branch] (null: HEAD) in [folder] since [since]; null when it is no repository. */
    suspend fun history(folder: Path, since: Long?, branch: String?): GitHistory? {
        // Counted first, so a read that later fails or finds no repository still counts.
        readCount.incrementAndGet()
        val now = System.currentTimeMillis()
        // The sweep runs on every call, before the lookup. A folder back after more than IDLE, 10
        // minutes, starts over from store.
        held.values.removeIf { now - it.used > IDLE.toMillis() }
        val entry = held.computeIfAbsent(folder.toString() to branch) { Held() }
        // Stamped before reading, so this entry survives sweeps for at least IDLE.
        entry.used = now
        // The store handed to read: memory first, then store. Only shas missing from both are left
        // for read to diff.
        val layered = object : GitCommitStore {
            override fun load(folder: Path, shas: Collection<String>): Map<String, List<GitFileChange>> {
                val found = HashMap<String, List<GitFileChange>>()
                shas.forEach { sha -> entry.files[sha]?.let { found[sha] = it } }
                val rest = shas.filter { it !in found }
                // What store returns is copied into memory, so the next load of those shas skips
                // store.
                if (rest.isNotEmpty()) store.load(folder, rest).let { entry.files += it; found += it }
                return found
            }

            override fun save(folder: Path, changes: Map<String, List<GitFileChange>>) {
                // Memory is filled before store.save. If that save throws, the changes stay in
                // memory but diffed is not counted.
                entry.files += changes
                store.save(folder, changes)
                // Counts commits, not files: two commits of five files each add 2.
                diffCount.addAndGet(changes.size)
            }
        }
        // read gets the layered store, never store itself, so its saves also fill memory.
        return read(folder, since, branch, layered)
    }

    /** Drops everything held in memory. */
    fun forget(): Unit = held.clear()

    companion object {
        // Entries unused for longer than this are dropped on the next history call.
        val IDLE: Duration = Duration.ofMinutes(10)
    }
}
