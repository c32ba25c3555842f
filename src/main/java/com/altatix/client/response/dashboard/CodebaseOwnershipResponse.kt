package com.altatix.client.response.dashboard

/** Who owns each code area, and how many areas have a single author. */
data class CodebaseOwnershipResponse(
    val covers: DashboardCoverage,
    val areas: List<AreaOwnership>,
    val authors: Int,
    val soloAreas: Int,
)
