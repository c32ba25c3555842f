/*
 * Ranks the current map's code files by how much recent commits churned them. Each counted
 * commit's file changes are grouped by current path and added into a per-path Churn record, and
 * each churned path then becomes one hot spot. Spots are sorted by score, then changes descending,
 * then path, and cut to the limit.
 */
package com.altatix.dashboard

import com.altatix.client.response.dashboard.CodebaseHotSpotsResponse
import com.altatix.client.response.dashboard.HotSpot
import com.altatix.codemap.CodeMap

/**
 * The hot spots: code files ranked by churn × (1 + fan-in) × size, then by changes and path.
 */
internal object HotSpots {
    const val MAX_LIMIT = 100

    fun of(counted: Counted, map: CodeMap, limit: Int = DashboardManager.HOT_SPOTS): CodebaseHotSpotsResponse {
        val places = Places.of(map)
        val churn = HashMap<String, Churn>()
        for (commit in counted.commits) {
            val author = counted.authors.key(commit)
            // Grouping by pathNow makes one commit count as at most one change per file, while its
            // added and removed lines still sum over all entries.
            for ((path, changes) in commit.files.groupBy { it.pathNow }) {
                val file = map.files[path] ?: continue // churn outside the current map
                if (file.category != "code" || file.lines <= 0) continue
                val c = churn.getOrPut(path) { Churn() }
                c.changes += 1
                c.added += changes.sumOf { it.added }
                c.removed += changes.sumOf { it.removed }
                c.last = maxOf(c.last, commit.time)
                c.authors += author
            }
        }
        val spots = churn.map { (path, c) ->
            val file = map.files.getValue(path)
            // For example, 3 changes, fan-in 2 and 40 lines give 3 × 3 × 40 = 360, with the
            // product computed as Long.
            HotSpot(
                path = path,
                score = c.changes.toLong() * (1 + file.fanIn) * file.lines,
                changes = c.changes,
                fanIn = file.fanIn,
                lines = file.lines,
                added = c.added,
                removed = c.removed,
                authors = c.authors.size,
                lastTouched = c.last,
                module = file.module,
                layer = places.layer(path),
            )
        }.sortedWith(compareByDescending<HotSpot> { it.score }.thenByDescending { it.changes }.thenBy { it.path })
        // A limit of 0 or less still shows one spot, and truncated counts the spots left out.
        val shown = spots.take(limit.coerceIn(1, MAX_LIMIT))
        return CodebaseHotSpotsResponse(counted.covers, shown, truncated = spots.size - shown.size)
    }

    private class Churn(
        var changes: Int = 0,
        var added: Int = 0,
        var removed: Int = 0,
        var last: Long = 0L,
        val authors: HashSet<String> = HashSet(),
    )
}
