package com.altatix.client.response.dashboard

/** Commits, people and lines per bucket, with the range's totals. */
data class CodebasePulseResponse(
    val covers: DashboardCoverage,
    val bucket: String,
    val points: List<PulsePoint>,
    val commits: Int,
    val authors: Int,
    val added: Int,
    val removed: Int,
    val files: Int,
)
