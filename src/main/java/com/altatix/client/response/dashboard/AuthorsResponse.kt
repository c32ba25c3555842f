package com.altatix.client.response.dashboard

/** The people of the range, optionally narrowed by a query. */
data class AuthorsResponse(
    val covers: DashboardCoverage,
    val you: String?,
    val authors: List<Person>,
    val hidden: Int,
    val total: Int,
)
