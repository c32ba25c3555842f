/*
 * Counts how many commits touched each code file that has lines, sorts the resulting rows and
 * keeps the first `limit`; the medians are taken over every counted row, not just the shown ones.
 */
package com.altatix.dashboard.chart

import com.altatix.client.response.dashboard.CodebaseQuadrantResponse
import com.altatix.client.response.dashboard.QuadrantFile
import com.altatix.codemap.CodeMap
import com.altatix.dashboard.Counted

/**
 * Churn × lines quadrant: one dot per code file, most changed files first, the files left out
 * counted into [CodebaseQuadrantResponse.rest].
 */
internal object Quadrant {
    const val LIMIT = 400

    fun of(counted: Counted, map: CodeMap, limit: Int = LIMIT): CodebaseQuadrantResponse {
        val changes = HashMap<String, Int>()
        for (commit in counted.commits) {
            // Collecting the paths into a set means a path listed twice in one commit still counts
            // once.
            for (path in commit.files.mapTo(HashSet()) { f -> f.pathNow }) {
                val file = map.files[path] ?: continue
                // Paths missing from the map, non-code files and files with no lines are skipped,
                // so a file no commit touched never gets a row.
                if (file.category == "code" && file.lines > 0) changes.merge(path, 1) { a, b -> a + b }
            }
        }
        val all = changes.map { (path, n) ->
            val file = map.files.getValue(path)
            QuadrantFile(path, n, file.lines, file.fanIn, file.module)
        }
        // Ties go to the file with more lines, then to path order; a negative limit is raised to
        // 0, which leaves every row counted in `rest`.
        val shown = all.sortedWith(compareByDescending<QuadrantFile> { it.changes }.thenByDescending { it.lines }.thenBy { it.path })
            .take(limit.coerceAtLeast(0))
        // Medians take the lower middle value: changes 3, 1, 4, 2 sort to 1, 2, 3, 4, and index
        // (4-1)/2 = 1 gives 2.
        return CodebaseQuadrantResponse(
            covers = counted.covers,
            files = shown,
            rest = all.size - shown.size,
            medianChanges = median(all.map { it.changes }),
            medianLines = median(all.map { it.lines })
        )
    }

    /** Lower median of the values; 0 for an empty list. */
    fun median(values: List<Int>): Int =
        if (values.isEmpty()) 0 else values.sorted()[(values.size - 1) / 2]
}
