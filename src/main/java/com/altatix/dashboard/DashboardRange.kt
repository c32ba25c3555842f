package com.altatix.dashboard

import java.time.Instant
import java.time.ZoneId
import java.util.Locale

/**
 * The dashboard's periods. `7`/`30`/`90` are a number of days; `all` has no start.
 */
enum class DashboardRange(val id: String, val days: Int?) {
    WEEK("7", 7),
    MONTH("30", 30),
    QUARTER("90", 90),
    ALL("all", null);

    /** The period's first millis, counting today as one of its days — or null for [ALL]. */
    fun since(now: Long, zone: ZoneId): Long? = days?.let { day ->
        Instant.ofEpochMilli(now)
            .atZone(zone)
            .toLocalDate()
            .minusDays(day.toLong() - 1)
            .atStartOfDay(zone)
            .toInstant()
            .toEpochMilli()
    }

    companion object {
        val DEFAULT = MONTH

        fun of(id: String?): DashboardRange {
            val asked = id?.trim()?.lowercase(Locale.ROOT).orEmpty()
            // Null, empty or blank ids fall back to MONTH; others are trimmed and lowercased
            // first, so " ALL " matches.
            if (asked.isEmpty()) return DEFAULT
            // Any other id is rejected with a 400 that lists the valid ids.
            return entries.firstOrNull { it.id == asked }
                ?: throw DashboardException(
                    "DASHBOARD_UNKNOWN_RANGE",
                    "No such range: $asked. Use ${entries.joinToString(", ") { it.id }}.",
                    400,
                )
        }
    }
}
