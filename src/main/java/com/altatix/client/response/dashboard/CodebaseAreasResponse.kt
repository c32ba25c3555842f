package com.altatix.client.response.dashboard

/** Commits per bucket for each area of the codebase. */
data class CodebaseAreasResponse(
    val covers: DashboardCoverage,
    val bucket: String,
    val buckets: List<Long>,
    val areas: List<AreaSeries>,
)
