package com.altatix.client.response.dashboard

/** One point of a review, its basis and its evidence. */
data class ReviewFinding(
    val claim: String,
    val basis: String,
    val evidence: List<ReviewEvidence>,
)
