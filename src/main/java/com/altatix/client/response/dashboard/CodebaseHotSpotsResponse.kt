package com.altatix.client.response.dashboard

/** The hottest code files; [truncated] counts those left out. */
data class CodebaseHotSpotsResponse(
    val covers: DashboardCoverage,
    val spots: List<HotSpot>,
    val truncated: Int,
)
