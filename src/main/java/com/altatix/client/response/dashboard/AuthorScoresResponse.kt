package com.altatix.client.response.dashboard

/** An author's scores; [note] says why there are none. */
data class AuthorScoresResponse(
    val coverage: DashboardCoverage,
    val person: Person,
    val overall: Int? = null,
    val scores: List<Score> = emptyList(),
    val note: String? = null,
)
