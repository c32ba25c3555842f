package com.altatix.dashboard.chart

import com.altatix.client.response.dashboard.CodebaseRiskResponse
import com.altatix.client.response.dashboard.RiskFile
import com.altatix.codemap.CodeMap
import com.altatix.dashboard.Counted
import com.altatix.dashboard.Ownership

/**
 * Risk per code file: churn in the range × complexity (its lines), with who knows the file over
 * the whole history — how many authors changed it and the top author's share of its commits. The
 * riskiest files first; the files left out are counted into [CodebaseRiskResponse.rest].
 */
internal object KnowledgeRisk {
    const val LIMIT = 50

    fun of(counted: Counted, everything: Counted, map: CodeMap): CodebaseRiskResponse {
        val inRange = knowers(counted, map)
        val known = knowers(everything, map)
        val all = inRange.map { (path, changes) ->
            val file = map.files.getValue(path)
            // A commit has one author, so the range's commits on the file are the sum.
            val n = changes.values.sum()
            // Who knows it: over the whole history when it has the file.
            val (source, authors) = known[path]?.let { everything to it } ?: (counted to changes)
            val top = authors.entries.sortedWith(
                compareByDescending<Map.Entry<String, Int>> { it.value }.thenBy { source.authors.name(it.key) },
            ).first()
            RiskFile(
                path = path,
                churn = n,
                complexity = file.lines,
                score = n.toLong() * file.lines,
                authors = authors.size,
                topAuthor = source.authors.name(top.key),
                topShare = Ownership.percent(top.value, authors.values.sum()),
                module = file.module,
            )
        }
        val shown = all.sortedWith(compareByDescending<RiskFile> { it.score }.thenBy { it.path }).take(LIMIT)
        return CodebaseRiskResponse(counted.covers, shown, all.size - shown.size)
    }

    /** Commits per author for each code file of [map] that [counted] changed, a commit counting once per file. */
    private fun knowers(counted: Counted, map: CodeMap): Map<String, Map<String, Int>> {
        val byFile = HashMap<String, HashMap<String, Int>>()
        for (commit in counted.commits) {
            val author = counted.authors.key(commit)
            for (path in commit.files.mapTo(HashSet()) { it.pathNow }) {
                val file = map.files[path] ?: continue
                if (file.category != "code" || file.lines <= 0) continue
                byFile.getOrPut(path) { HashMap() }.merge(author, 1, Int::plus)
            }
        }
        return byFile
    }
}
