package com.altatix.client.response.dashboard

/** Each member's scores. */
data class TeamScoresResponse(
    val coverage: DashboardCoverage,
    val scored: List<TeamScored>,
)
