package com.altatix.dashboard.insight

import com.altatix.client.response.dashboard.ReviewDimension
import com.altatix.client.response.dashboard.ReviewLevel

/**
 * A stored code review. The leading fields mirror [StoredInsights]; the
 * others record how many commits were read, what the model had to work
 * with, and what it looked at. Lists default empty.
 */
data class StoredReview(
    val hash: String,
    val headline: String? = null,
    val dimensions: List<ReviewDimension> = emptyList(),
    val limits: List<String> = emptyList(),
    val looked: List<String> = emptyList(),
    val commitsRead: Int = 0,
    val model: String? = null,
    val writtenAt: Long = 0L,
    val prompt: String? = null,
    val level: ReviewLevel? = null,
)
