package com.altatix.client.response.dashboard

/** One score of an author, next to the team's median, with cited examples. */
data class Score(
    val id: String,
    val title: String,
    val score: Int?,
    val why: String,
    val teamMedian: Int?,
    val evidence: List<ReviewEvidence>,
)
