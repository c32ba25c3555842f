package com.altatix.client.response.dashboard

/** Two authors side by side, with the files and areas they share. */
data class AuthorCompareResponse(
    val covers: DashboardCoverage,
    val left: CompareSide,
    val right: CompareSide,
    val fileOverlap: Int,
    val overlappingAreas: List<SharedArea>,
)
