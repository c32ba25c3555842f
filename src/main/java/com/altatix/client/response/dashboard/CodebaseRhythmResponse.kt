package com.altatix.client.response.dashboard

/** When the team commits: a 7×24 grid, the busiest day and hour, weekend share and offsets. */
data class CodebaseRhythmResponse(
    val covers: DashboardCoverage,
    val cells: List<List<Int>>,
    val busiestDay: Int?,
    val busiestHour: Int?,
    val weekend: Int,
    val offsets: Int,
    val commits: Int,
)
