package com.altatix.client.response.dashboard

/** The modules sized by lines, with the churn in each. */
data class CodebaseTreemapResponse(
    val covers: DashboardCoverage,
    val areas: List<TreemapArea>,
    val totalLines: Int,
)
