package com.altatix.dashboard

import com.altatix.client.response.dashboard.CodebasePulseResponse
import com.altatix.client.response.dashboard.PulsePoint
import com.altatix.git.GitCommit

/**
 * Turns the recorded commits into a codebase pulse: commit activity over time,
 * bucketed by day, week, or month. Each point carries the bucket's commits,
 * people, and added and removed lines.
 */
object Pulse {

    /** The supported bucket widths. */
    const val DAY = "day"
    const val WEEK = "week"
    const val MONTH = "month"

    /** Builds the pulse from the history already gathered. */
    fun of(counted: Counted): CodebasePulseResponse {
        val commits = counted.commits
        val buckets = Buckets(counted)
        // Each commit is keyed by the start of the bucket its day falls in, so the keys match the
        // values in buckets.starts.
        val byBucket = commits.groupBy { buckets.start(counted.day(it.time)) }

        // Walking buckets.starts gives every bucket a point, and a bucket with no commits gets
        // zeros.
        val points = buckets.starts.map { at ->
            val inIt = byBucket[at].orEmpty()
            PulsePoint(
                buckets.millis(at),
                inIt.size,
                inIt.people(counted),
                inIt.sumOf { it.added },
                inIt.sumOf { it.removed },
            )
        }
        // Totals come from all commits, not from the points, so a person active in several buckets
        // counts once.
        return CodebasePulseResponse(
            counted.covers,
            buckets.bucket,
            points,
            commits.size,
            counted.authors.count,
            commits.sumOf { it.added },
            commits.sumOf { it.removed },
            commits.flatMapTo(HashSet()) { c -> c.files.map { it.pathNow } }.size,
        )
    }

    /** How many distinct people, counted with their identities merged, touched [commits]. */
    private fun List<GitCommit>.people(counted: Counted): Int =
        mapTo(HashSet()) { counted.authors.key(it) }.size
}
