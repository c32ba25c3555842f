package com.altatix.client.response.dashboard

/** An author's written insights, and whether they are ready, stale, missing or off. */
data class AuthorInsightsResponse(
    val covers: DashboardCoverage,
    val person: Person,
    val state: String,
    val headline: String?,
    val insights: List<Insight>,
    val model: String?,
    val writtenAt: Long?,
    val prompt: String?,
)
