package com.altatix.client.response.dashboard

/** A page of an author's commits. */
data class AuthorCommitsResponse(
    val covers: DashboardCoverage,
    val author: Person,
    val commits: List<AuthorCommit>,
    val remaining: Int,
)
