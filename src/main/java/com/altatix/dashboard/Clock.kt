package com.altatix.dashboard

import com.altatix.git.GitCommit
import java.time.Instant
import java.time.ZoneOffset

/**
 * When the work happens, as a 7 × 24 grid of commit counts: day of week down, hour across.
 * Read in each commit's own offset; an offset that isn't valid is read as UTC.
 */
internal class Clock private constructor(
    val cells: List<List<Int>>,
    val busiestDay: Int?,
    val busiestHour: Int?,
    val weekend: Int,
    val offsets: Int,
) {

    companion object {
        private const val DAYS = 7
        private const val HOURS = 24

        fun of(commits: List<GitCommit>): Clock {
            val grid = Array(DAYS) { IntArray(HOURS) }
            // This collects the raw offsets, so an invalid offset is counted apart from UTC even
            // though it is read as UTC.
            val zones = hashSetOf<Int>()
            for (commit in commits) {
                val at = Instant.ofEpochMilli(commit.authored).atOffset(zone(commit.offsetMinutes))
                // DayOfWeek values run 1 for Monday to 7 for Sunday, so row 0 is Monday and rows 5
                // and 6 are Saturday and Sunday.
                grid[at.dayOfWeek.value - 1][at.hour]++
                zones += commit.offsetMinutes
            }
            val total = commits.size
            val byDay = grid.map { it.sum() }
            val byHour = (0 until HOURS).map { hour -> grid.sumOf { it[hour] } }

            // On a tie, the earliest day or hour wins.
            return Clock(
                cells = grid.map { it.toList() },
                busiestDay = if (total > 0) byDay.indices.maxByOrNull { byDay[it] } else null,
                busiestHour = if (total > 0) byHour.indices.maxByOrNull { byHour[it] } else null,
                weekend = Ownership.percent(byDay[5] + byDay[6], total),
                offsets = zones.size,
            )
        }

        /**
         * ZoneOffset only accepts offsets up to 18 hours either way; any offset outside that range
         * is read as UTC instead of failing.
         */
        private fun zone(minutes: Int): ZoneOffset =
            runCatching { ZoneOffset.ofTotalSeconds(minutes * 60) }.getOrDefault(ZoneOffset.UTC)
    }
}
