package com.altatix.client.response.dashboard

/** Commits per bucket by kind of work. */
data class CodebaseWorkMixResponse(
    val covers: DashboardCoverage,
    val bucket: String,
    val buckets: List<Long>,
    val series: List<WorkSeries>,
)
