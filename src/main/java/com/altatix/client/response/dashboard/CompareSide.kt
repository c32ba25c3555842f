package com.altatix.client.response.dashboard

/** One side of a comparison: scores and habits of one author. */
data class CompareSide(
    val person: Person,
    val overall: Int?,
    val scores: List<Score>,
    val commits: Int,
    val reworked: Int,
    val tested: Double,
    val soleAreas: Int,
    val topAreas: Int,
    val aiCommits: Int,
)
