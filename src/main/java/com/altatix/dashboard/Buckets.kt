/*
 * Covers the days from history.since, or the earliest commit when since is unset, through today
 * with consecutive buckets. The bucket size is chosen from the length of that span. starts lists
 * each bucket's first day, and start, next and millis align, step and convert dates using the
 * chosen size.
 */
package com.altatix.dashboard

import com.altatix.git.GitCommit
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import java.time.temporal.TemporalAdjusters

/** Splits the time from the first commit to today into day, week or month buckets, depending on the span. */
class Buckets(counted: Counted) {
    private val zone: ZoneId = counted.zone

    private val today: LocalDate = counted.day(counted.now)

    private val first: LocalDate? = (counted.history.since ?: counted.commits.minOfOrNull(GitCommit::time))
        ?.let(counted::day)

    /**
     * Counts days inclusively, so a first day equal to today gives 1; the count is 0 when there
     * are neither commits nor since.
     */
    private val span: Long = first?.let { ChronoUnit.DAYS.between(it, today) + 1 } ?: 0

    val bucket: String = when {
        span <= DAYS -> "day"
        // Spans up to 45 days use days, up to 728 days use weeks, and anything longer uses months.
        span <= WEEKS * 7 -> "week"
        else -> "month"
    }

    val starts: List<LocalDate> = if (first == null) {
        emptyList()
    } else {
        // The first bucket is aligned back to a Monday or to the first of the month, so it can
        // start before the first commit.
        generateSequence(start(first), ::next).takeWhile { !it.isAfter(today) }.toList()
    }

    fun start(date: LocalDate): LocalDate = when (bucket) {
        "week" -> date.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
        "month" -> date.withDayOfMonth(1)
        else -> date
    }

    fun millis(start: LocalDate): Long = start.atStartOfDay(zone).toInstant().toEpochMilli()

    fun next(date: LocalDate): LocalDate = when (bucket) {
        "week" -> date.plusWeeks(1)
        "month" -> date.plusMonths(1)
        else -> date.plusDays(1)
    }

    private companion object {
        const val DAYS = 45L
        const val WEEKS = 104L
    }
}
