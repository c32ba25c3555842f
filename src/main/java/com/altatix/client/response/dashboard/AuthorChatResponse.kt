package com.altatix.client.response.dashboard

/** An answer about an author, with the evidence it names and what was read for it. */
data class AuthorChatResponse(
    val staleSince: DashboardCoverage,
    val author: Person,
    val answer: String,
    val evidence: List<InsightEvidence>,
    val looked: List<String>,
    val unchecked: List<String>,
    val model: String?,
)
