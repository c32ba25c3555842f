package com.altatix.client.response.dashboard

/** The files whose knowledge sits with few people; [rest] counts those left out. */
data class CodebaseRiskResponse(
    val covers: DashboardCoverage,
    val files: List<RiskFile>,
    val rest: Int,
)
