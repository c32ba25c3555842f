package com.altatix.dashboard

import com.altatix.git.GitRemoval
import com.altatix.git.GitScope

/**
 * Traces the counted commits part by part.
 *
 * Each commit is assigned to the part named by its origin, or to the first part when it has none.
 * The commits of each part are traced against that part's folder, and the removals found are
 * restricted to the part's directory. A part with no commits is skipped.
 */
internal class PartTraces(
    private val counted: Counted,
    private val scope: GitScope,
    private val lineages: Lineages,
) : suspend () -> Map<String, List<GitRemoval>?> {
    override suspend fun invoke(): Map<String, List<GitRemoval>?> {
        // There must be at least one part, because first() throws on an empty list. Commits
        // without an origin go to the first part.
        val attribution = counted.commits.groupBy { commit ->
            counted.origins[commit.sha] ?: scope.parts.first().dir
        }
        // Parts keep scope order. Null removals stay null instead of being restricted to the
        // part's directory.
        return scope.parts
            .mapNotNull { part -> attribution[part.dir]?.let { part to it.map { commit -> commit.sha } } }
            .fold(HashMap<String, List<GitRemoval>?>()) { all, (part, shas) ->
                all.apply { lineages.trace(part.folder, shas).forEach { (sha, removals) ->
                    put(sha, removals?.let { lineages.under(part.dir, it) })
                } }
            }
    }
}
