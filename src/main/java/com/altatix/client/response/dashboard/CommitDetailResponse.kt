package com.altatix.client.response.dashboard

/** One commit with its attribution and its files. */
data class CommitDetailResponse(
    val covers: DashboardCoverage,
    val commit: AuthorCommit,
    val author: String,
    val key: String,
    val assistant: String?,
    val fix: Boolean,
    val files: List<CommitFile>,
    val remaining: Int,
)
