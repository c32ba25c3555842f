package com.altatix.client.response.dashboard

/** An author's deep review, with the turn writing it when one runs. */
data class AuthorReviewResponse(
    val covers: DashboardCoverage,
    val person: Person,
    val state: String,
    val headline: String?,
    val dimensions: List<ReviewDimension>,
    val limits: List<String>,
    val looked: List<String>,
    val commitsRead: Int,
    val model: String?,
    val reviewedAt: Long?,
    val prompt: String?,
    val level: ReviewLevel?,
    val turnId: String? = null,
    val turnState: String? = null,
    val lastTurnId: String? = null,
)
