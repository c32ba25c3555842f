package com.altatix.client.response.dashboard

/** One written insight, citing the facts it rests on. */
data class Insight(
    val kind: String,
    val title: String,
    val detail: String,
    val cites: List<InsightEvidence>,
)
