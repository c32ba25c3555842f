package com.altatix.client.response.dashboard

/** How large the commits are: counts per size bin, median and 90th percentile. */
data class CodebaseCommitSizesResponse(
    val covers: DashboardCoverage,
    val bins: List<SizeBin>,
    val commits: Int,
    val median: Int,
    val p90: Int,
)
