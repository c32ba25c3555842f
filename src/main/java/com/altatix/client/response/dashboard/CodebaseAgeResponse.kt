package com.altatix.client.response.dashboard

/** How long ago the current code files were last touched. */
data class CodebaseAgeResponse(
    val covers: DashboardCoverage,
    val buckets: List<AgeBucket>,
    val trackedFiles: Int,
    val trackedLines: Int,
    val untouchedFiles: Int,
    val untouchedLines: Int,
)
