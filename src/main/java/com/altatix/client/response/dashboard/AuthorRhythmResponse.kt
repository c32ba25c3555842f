package com.altatix.client.response.dashboard

/** When an author commits: a 7×24 grid, the busiest day and hour, weekend share and offsets. */
data class AuthorRhythmResponse(
    val covers: DashboardCoverage,
    val person: Person,
    val cells: List<List<Int>>,
    val busiestDay: Int?,
    val busiestHour: Int?,
    val weekend: Int,
    val offsets: Int,
)
