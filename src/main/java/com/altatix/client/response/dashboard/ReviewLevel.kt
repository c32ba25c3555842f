package com.altatix.client.response.dashboard

/** The ladder rung a review places an author on. */
data class ReviewLevel(
    val title: String,
    val confidence: String,
    val summary: String,
    val evidence: List<ReviewEvidence>,
)
