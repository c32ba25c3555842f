package com.altatix.client.response.dashboard

/** How often a change to production code comes with a test, overall and per area. */
data class CodebaseTestsResponse(
    val covers: DashboardCoverage,
    val withCode: Int,
    val withTests: Int,
    val share: Int,
    val areas: List<AreaTests>,
)
