/*
 * Turns one person's commits into a per-bucket series with contribution counts, added and removed
 * lines, and the all-commit count for each bucket, plus headline totals. Commit times go through
 * counted.day before bucketing, and the streak is the longest run of consecutive calendar days
 * with commits.
 */
package com.altatix.dashboard.author

import com.altatix.client.response.dashboard.AuthorPoint
import com.altatix.client.response.dashboard.AuthorSummaryResponse
import com.altatix.dashboard.Buckets
import java.time.LocalDate

/** Builds the [AuthorSummaryResponse] for one person across the buckets. */
internal object Summary {

    fun of(authored: Authored): AuthorSummaryResponse {
        val counted = authored.counted
        val buckets = Buckets(counted)
        // Commits from everyone in counted are tallied per bucket start and become each point's
        // total.
        val everyone = counted.commits.groupingBy { buckets.start(counted.day(it.time)) }.eachCount()
        val own = authored.commits.groupBy { buckets.start(counted.day(it.time)) }
        // Points follow the order of buckets.starts, and a bucket with none of the person's
        // commits gets zeros.
        val points = buckets.starts.map { at ->
            val inIt = own[at] ?: emptyList()
            AuthorPoint(
                day = buckets.millis(at),
                contributions = inIt.size,
                added = inIt.sumOf { it.added },
                removed = inIt.sumOf { it.removed },
                total = everyone[at] ?: 0,
            )
        }
        // The set removes duplicates, so a path marked added in two commits counts once.
        val created = authored.commits.flatMapTo(HashSet()) { commit ->
            commit.files.filter { it.status == "added" }.map { it.pathNow }
        }
        return AuthorSummaryResponse(
            covers = counted.covers,
            person = authored.person,
            bucket = buckets.bucket,
            points = points,
            contributions = counted.commits.size,
            added = counted.commits.sumOf { it.added },
            removed = counted.commits.sumOf { it.removed },
            filesCreated = created.size,
            streak = streak(authored.commits.mapTo(HashSet()) { counted.day(it.time) }),
        )
    }

    /**
     * Longest run of consecutive days in [days].
     */
    fun streak(days: Set<LocalDate>): Int {
        var best = 0
        for (day in days) {
            // A run is only measured from a day whose previous day is absent, so each run is
            // walked once; days {1,2,3,5} give runs 3 and 1.
            if (!days.contains(day.minusDays(1))) {
                var run = 1
                while (days.contains(day.plusDays(run.toLong()))) run++
                best = maxOf(best, run)
            }
        }
        // An empty set returns 0.
        return best
    }
}
