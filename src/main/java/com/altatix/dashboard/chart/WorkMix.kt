/*
 * Tallies commits into time buckets by kind of work and returns one series per kind. Each commit
 * is classified once by kind, using fix and revert marks, the subject line and the categories of
 * its touched files. Its bucket is found by matching the start of the bucket that holds its day.
 * Series follow the order of KINDS.
 */
package com.altatix.dashboard.chart

import com.altatix.client.response.dashboard.CodebaseWorkMixResponse
import com.altatix.client.response.dashboard.WorkSeries
import com.altatix.codemap.CodeMap
import com.altatix.dashboard.Buckets
import com.altatix.dashboard.Counted
import com.altatix.dashboard.Places
import com.altatix.dashboard.review.Marks
import com.altatix.git.GitCommit

/**
 * Commits per bucket by kind of work — feature, fix, refactor, test, etc. — read off commit
 * subjects and the area touched.
 */
object WorkMix {

    /**
     * The ids here must cover every value kind returns, or counts.getValue throws.
     */
    val KINDS = listOf(
        "feature" to "Features",
        "fix" to "Fixes",
        "refactor" to "Refactors",
        "test" to "Tests",
        "docs" to "Docs",
        "build" to "Build"
    )

    fun of(counted: Counted, map: CodeMap): CodebaseWorkMixResponse {
        val places = Places.of(map)
        val buckets = Buckets(counted)
        // Commits whose bucket start is not in starts find no index and are skipped.
        val index = buckets.starts.withIndex().associate { (i, s) -> s to i }
        val counts = KINDS.associate { it.first to IntArray(buckets.starts.size) }
        for (commit in counted.commits) index[buckets.start(counted.day(commit.time))]?.let { counts.getValue(kind(commit, places))[it] += 1 }
        return CodebaseWorkMixResponse(counted.covers, buckets.bucket, buckets.starts.map { buckets.millis(it) },
            KINDS.map { (id, label) ->
                val v = counts.getValue(id)
                // The total is the sum of the per-bucket counts.
                WorkSeries(id, label, v.toList(), v.sum())
            })
    }

    // Fixes and reverts win, then a refactoring subject; otherwise the kind is guessed from the
    // areas of the files the commit touched.
    fun kind(commit: GitCommit, places: Places): String {
        if (Marks.fix(commit) || Marks.reverts(commit) != null) return "fix"
        if (REFACTOR.containsMatchIn(commit.subject)) return "refactor"
        // Categories are collected as a set, so a commit touching three test files gives {"test"}.
        val cats = commit.files.mapTo(HashSet()) { places.category(it.pathNow) }
        return when {
            cats.isEmpty() -> "feature"
            cats == setOf("test") -> "test"
            cats == setOf("doc") -> "docs"
            // Checked after the empty case, because all is true on an empty set.
            cats.all { it == "config" || it == "infra" } -> "build"
            else -> "feature"
        }
    }

    /**
     * Only the start is word-bounded, so "simplif" matches "Simplified" and "move" matches
     * "Moved".
     */
    private val REFACTOR =
        "\\b(refactor|rename|clean ?up|tidy|simplif|restructur|reorganis|reorganiz|extract|move)"
            .toRegex(RegexOption.IGNORE_CASE)
}
