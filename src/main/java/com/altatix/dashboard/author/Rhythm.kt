/*
 * Lays out one person's commits with Clock.of and passes its cells, busiest day and hour, weekend
 * and offset figures into the response.
 */
package com.altatix.dashboard.author

import com.altatix.client.response.dashboard.AuthorRhythmResponse
import com.altatix.dashboard.Clock

/**
 * One person's commit times, laid out by [Clock.of].
 */
object Rhythm {
    fun of(authored: Authored): AuthorRhythmResponse {
        val clock = Clock.of(authored.commits)
        // Covers is taken from the shared counts, not from this person's commits.
        return AuthorRhythmResponse(
            covers = authored.counted.covers,
            person = authored.person,
            cells = clock.cells,
            busiestDay = clock.busiestDay,
            busiestHour = clock.busiestHour,
            weekend = clock.weekend,
            offsets = clock.offsets,
        )
    }
}
