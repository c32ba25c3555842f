package com.altatix.client.response.dashboard

/** The people who changed the same files as one author. */
data class AuthorCollaboratorsResponse(
    val covers: DashboardCoverage,
    val person: Person,
    val people: List<Collaborator>,
    val more: Int,
    val aloneFiles: Int,
    val files: Int,
)
