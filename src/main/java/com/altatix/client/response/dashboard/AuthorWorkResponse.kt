package com.altatix.client.response.dashboard

/** The kinds of work an author does, how often their code commits carry a test, and their expertise. */
data class AuthorWorkResponse(
    val covers: DashboardCoverage,
    val person: Person,
    val kinds: List<WorkKind>,
    val codeCommits: Int,
    val withTests: Int,
    val testShare: Double,
    val teamTestShare: Int,
    val newFiles: Int,
    val changedFiles: Int,
    val deletedFiles: Int,
    val expertise: List<ExpertiseArea>,
)
