package com.altatix.dashboard.chart

import com.altatix.client.response.dashboard.CodebaseCommitSizesResponse
import com.altatix.client.response.dashboard.SizeBin
import com.altatix.dashboard.Counted

/** Commit-size distribution: a commit's size is the changed lines it carries. */
object CommitSizes {
    // Inclusive size ranges; a commit with no changed lines falls in no bin.
    private val BINS = listOf(Triple("1–10", 1, 10), Triple("11–50", 11, 50), Triple("51–200", 51, 200), Triple("201–500", 201, 500), Triple("501–1K", 501, 1000))
    private const val HUGE = "Over 1K"

    fun of(counted: Counted): CodebaseCommitSizesResponse {
        // A commit's size is its added plus removed lines.
        val sizes = counted.commits.map { it.added + it.removed }.sorted()
        val bins = BINS.map { (label, from, to) -> SizeBin(label, from, to, sizes.count { it in from..to }) }
        // The total includes zero-size commits, so it can exceed the sum of the bins.
        val all = bins + SizeBin(HUGE, 1001, null, sizes.count { it > 1000 })
        return CodebaseCommitSizesResponse(counted.covers, all, sizes.size, median = at(sizes, 0.5), p90 = at(sizes, 0.9))
    }

    /**
     * The index is (size − 1) × q, floored: 4 sizes give median index 1, the lower middle, and 10
     * sizes give p90 index 8. An empty list yields 0.
     */
    private fun at(sorted: List<Int>, q: Double): Int =
        if (sorted.isEmpty()) 0 else sorted[((sorted.size - 1) * q).toInt()]
}
