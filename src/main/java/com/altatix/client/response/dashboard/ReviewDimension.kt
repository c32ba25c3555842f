package com.altatix.client.response.dashboard

/** One dimension of a review, with its findings. */
data class ReviewDimension(
    val id: String,
    val title: String,
    val level: String?,
    val summary: String,
    val findings: List<ReviewFinding>,
)
