package com.altatix.client.response.dashboard

/** The code files an author changed that matter most, and how far their code reaches. */
data class AuthorImpactResponse(
    val covers: DashboardCoverage,
    val person: Person,
    val spots: List<AuthorSpot>,
    val hidden: Int,
    val touched: Int,
    val reach: Int,
    val alone: Int,
    val hotTouched: Int,
    val hotTotal: Int,
)
