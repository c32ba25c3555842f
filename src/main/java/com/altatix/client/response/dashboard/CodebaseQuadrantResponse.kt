package com.altatix.client.response.dashboard

/** Code files by changes and lines; [rest] counts those left out. */
data class CodebaseQuadrantResponse(
    val covers: DashboardCoverage,
    val files: List<QuadrantFile>,
    val rest: Int,
    val medianChanges: Int,
    val medianLines: Int,
)
