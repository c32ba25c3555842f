package com.altatix.dashboard

import com.altatix.client.response.dashboard.CodebaseRhythmResponse

/**
 * Turns the recorded commits into a team rhythm: what hours and days the team
 * works, how much weekend work there is, and which time offsets the commits
 * were made in.
 */
object TeamRhythm {

    /** Builds the rhythm heatmap from the history already gathered. */
    fun of(counted: Counted): CodebaseRhythmResponse {
        // The heatmap is built from the same commits whose count is reported, so cells and total
        // agree.
        val clock = Clock.of(counted.commits)
        return CodebaseRhythmResponse(
            counted.covers,
            clock.cells,
            clock.busiestDay,
            clock.busiestHour,
            clock.weekend,
            clock.offsets,
            counted.commits.size,
        )
    }
}
