package com.altatix.client.response.dashboard

/** Commits per bucket for everyone and for the biggest contributors. */
data class CodebaseContributorsResponse(
    val window: DashboardCoverage,
    val bucket: String,
    val buckets: List<Long>,
    val totals: List<Int>,
    val contributors: List<Contributor>,
    val others: Int,
    val avgActivity: Int,
)
