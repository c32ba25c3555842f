package com.altatix.client.response.dashboard

/** One file at risk: its churn, complexity, and how much of it its top author wrote. */
data class RiskFile(
    val path: String,
    val churn: Int,
    val complexity: Int,
    val score: Long,
    val authors: Int,
    val topAuthor: String,
    val topShare: Int,
    val module: String,
)
