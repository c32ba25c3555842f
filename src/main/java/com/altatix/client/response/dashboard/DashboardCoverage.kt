package com.altatix.client.response.dashboard

/** What a response covers: branch, head, range, window and the commits counted. */
data class DashboardCoverage(
    val branch: String?,
    val commit: String?,
    val range: String,
    val since: Long?,
    val until: Long,
    val commits: Int,
    val excluded: Int,
    val parent: String?,
    val repositories: List<String>,
)
