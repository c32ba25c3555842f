package com.altatix.client.response.dashboard

/** An author's activity per bucket, with everyone's totals in the range. */
data class AuthorSummaryResponse(
    val covers: DashboardCoverage,
    val person: Person,
    val bucket: String,
    val points: List<AuthorPoint>,
    val contributions: Int,
    val added: Int,
    val removed: Int,
    val filesCreated: Int,
    val streak: Int,
)
