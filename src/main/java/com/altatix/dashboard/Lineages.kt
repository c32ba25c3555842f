package com.altatix.dashboard

import com.altatix.cache.DiskCache
import com.altatix.cache.DiskSpace
import com.altatix.cache.MemoryCache
import com.altatix.cache.MemoryPolicy
import com.altatix.dashboard.store.DiskLineageStore
import com.altatix.git.GitRemoval
import com.altatix.git.GitScope
import com.altatix.notification.FailureReason
import com.altatix.notification.Link
import com.altatix.notification.Notifier
import com.altatix.notification.Work
import java.nio.file.Path
import java.time.LocalDate
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runInterruptible

/**
 * Shared, cache-backed access to rework lineage — per-commit removal traces and their per-range
 * rollup.
 *
 * Two things cache what is traced: a per-commit [DiskLineageStore] record on disk, and a
 * short-lived in-memory rollup of a branch range ([ranges], [DefaultDashboardManager.CARD_IDLE]).
 */
class Lineages(
    scope: CoroutineScope,
    disk: DiskCache?,
    private val notifier: Notifier,
) {
    /** The disk accounting for lineage records. `null` with no cache. */
    val space: DiskSpace? = disk?.let(DiskLineageStore::space)

    /** Lineage traces kept on disk, or `null` when no cache is configured. */
    internal val store: DiskLineageStore? = space?.let(::DiskLineageStore)

    /**
     * Each branch range's per-folder removals, kept for [DefaultDashboardManager.CARD_IDLE]. Keyed by
     * the scan roots, head, since and day.
     */
    private val ranges = MemoryCache<Key, Map<String, List<GitRemoval>?>>(scope, MemoryPolicy(RANGES, DefaultDashboardManager.CARD_IDLE))

    /** The range cache. */
    val kept: MemoryCache<*, *> get() = ranges

    /** The lineage width: half the cores, between 1 and 8. */
    internal val tracing: CoroutineDispatcher =
        Dispatchers.IO.limitedParallelism((Runtime.getRuntime().availableProcessors() / 2).coerceIn(1, 8))

    /** Commits traced so far. */
    internal val traceCount = AtomicInteger()
    val traced: Int get() = traceCount.get()

    /**
     * Rework lineage per folder for this scope's branch range, as [GitRemoval]s. Concurrent lookups
     * for the same range share one cached entry.
     */
    suspend fun of(scope: GitScope, counted: Counted): Map<String, List<GitRemoval>?> = ranges.get(
        Key(
            root = scope.parts.joinToString("\n") { it.folder.toString() },
            head = counted.history.head,
            since = counted.history.since,
            day = counted.day(counted.now),
        ),
        PartTraces(counted, scope, this)
    )

    /**
     * Removals for every commit in [shas], grouped by the folder they removed from: the disk
     * [store] answers the commits it has kept, and only the missing are traced fresh, under a
     * notification.
     */
    internal suspend fun trace(folder: Path, shas: List<String>): Map<String, List<GitRemoval>?> {
        // runInterruptible lets cancellation interrupt the blocking disk read.
        val traced = runInterruptible(Dispatchers.IO) {
            // A failed disk read counts as an empty store, so every commit is traced fresh rather
            // than failing the lookup.
            runCatching { store?.load(folder, shas) }.getOrNull().orEmpty()
        }
        val missing = shas.filterNot(traced::containsKey)
        // With every commit found on disk, no notification is raised.
        val fresh: Map<String, List<GitRemoval>?> = if (missing.isEmpty()) emptyMap()
        else {
            val running = notifier.begin(Work("git-lineage", "Rework history", folder.toString(), Link.productivity()))
            try {
                // coroutineScope returns only after every child finishes; one failing cancels the
                // rest and its error is rethrown here.
                coroutineScope(MissingTraces(missing, this, folder))
                    .also { running.done("${it.size} commits traced.") }
            } catch (e: CancellationException) {
                running.cancelled()
                throw e
            } catch (e: InterruptedException) {
                running.cancelled()
                throw e
            } catch (e: Throwable) {
                running.failed(FailureReason.of(e))
                throw e
            }
        }
        // Stored and fresh keys never overlap, because only commits absent from the store were
        // traced.
        return traced.mapValues { (_, stored) -> stored.removals } + fresh
    }

    /**
     * Re-roots [dir]-relative removal paths to scan-root-relative paths. A no-op for an empty
     * [dir].
     */
    internal fun under(dir: String, removals: List<GitRemoval>): List<GitRemoval> =
        if (dir.isEmpty()) removals
        else removals.map { removal -> removal.copy(path = "$dir/${removal.path}") }

    /**
     * The day is part of the key, so a range's rollup is recomputed when the day changes even if
     * head and since are unchanged.
     */
    private data class Key(val root: String, val head: String?, val since: Long?, val day: LocalDate)

    companion object {
        /** Range rollups kept at once. */
        private const val RANGES = 16L

        /** Commits traced per slice. */
        internal const val TRACE_SLICE = 16
    }
}
