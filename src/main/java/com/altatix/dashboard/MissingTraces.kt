package com.altatix.dashboard

import com.altatix.git.GitRemoval
import com.altatix.git.GitRepository

import java.nio.file.Path

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.runInterruptible

/**
 * Resolves every missing SHA in slices of 16, each slice traced concurrently on [Lineages.tracing].
 *
 * Each slice opens and closes the repository on its own worker; a repository that cannot be opened
 * yields an empty result for that slice. Every slice saves its result to the store, if there is one,
 * ignoring any failure to do so. The results of all slices are merged into one map.
 */
internal class MissingTraces(
    private val missing: List<String>,
    private val lineages: Lineages,
    private val folder: Path,
) : suspend (CoroutineScope) -> HashMap<String, List<GitRemoval>?> {
    /**
     * With slices of 16, 40 SHAs make three concurrent jobs of 16, 16 and 8. If a SHA appears
     * twice, the slice merged last wins.
     */
    override suspend fun invoke(scope: CoroutineScope): HashMap<String, List<GitRemoval>?> =
        missing.chunked(Lineages.TRACE_SLICE)
            .map { slice ->
                scope.async(lineages.tracing) {
                    // With no dispatcher given, each blocking trace stays on the tracing
                    // dispatcher of its async.
                    runInterruptible {
                        val traced = GitRepository.shared(folder)?.use { git ->
                            slice.associateWith { sha -> git.removals(sha) }
                        } ?: emptyMap()
                        // Counts the traced SHAs before saving, so a failed save still counts.
                        lineages.traceCount.addAndGet(traced.size)
                        // A failed save is dropped here, so the slice's result still reaches the
                        // merge.
                        runCatching { lineages.store?.save(folder, traced) }
                        traced
                    }
                }
            }
            .awaitAll()
            .fold(HashMap<String, List<GitRemoval>?>()) { all, part -> all.apply { putAll(part) } }
}
