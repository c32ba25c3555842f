package com.altatix.dashboard

import com.altatix.client.response.dashboard.CodebaseContributorsResponse
import com.altatix.client.response.dashboard.Contributor

/**
 * Who shipped what, per bucket: one series of commit counts, lines added and lines removed
 * per person, aligned with the bucket starts. Only the first [limit] people of [counted]
 * get a series; the rest are counted as others.
 */
internal object Contributors {

    fun of(counted: Counted, limit: Int): CodebaseContributorsResponse {
        val buckets = Buckets(counted)
        // from a bucket's start to its slot in the series
        val index = buckets.starts.withIndex().associate { (i, start) -> start to i }

        // getValue throws if a commit's day maps to a bucket start that isn't in the series, so
        // every commit must fall inside the buckets.
        fun indexAt(time: Long): Int = index.getValue(buckets.start(counted.day(time)))

        val everyone = IntArray(buckets.starts.size)
        // Totals count every commit, including those by people beyond the limit.
        for (commit in counted.commits) everyone[indexAt(commit.time)]++

        val shown = counted.people.take(limit.coerceAtLeast(0))
        val contributors = shown.map { person ->
            val commits = IntArray(buckets.starts.size)
            val added = IntArray(buckets.starts.size)
            val removed = IntArray(buckets.starts.size)
            for (commit in counted.byAuthor[person.id].orEmpty()) {
                val at = indexAt(commit.time)
                commits[at]++
                added[at] += commit.added
                removed[at] += commit.removed
            }
            Contributor(person, commits.toList(), added.toList(), removed.toList())
        }

        // avgActivity is the largest commit count any shown person has in a single bucket, or 0
        // when nobody is shown.
        return CodebaseContributorsResponse(
            window = counted.covers,
            bucket = buckets.bucket,
            buckets = buckets.starts.map { buckets.millis(it) },
            totals = everyone.toList(),
            contributors = contributors,
            others = counted.people.size - shown.size,
            avgActivity = contributors.maxOfOrNull { it.commits.max() } ?: 0,
        )
    }
}
