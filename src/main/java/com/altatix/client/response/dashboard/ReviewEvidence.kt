package com.altatix.client.response.dashboard

/** What a review finding or score cites: a commit, file, area, person or metric. */
data class ReviewEvidence(
    val type: String,
    val label: String,
    val target: String? = null,
    val parent: String? = null,
    val value: String? = null,
    val line: Int? = null,
)
