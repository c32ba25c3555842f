package com.altatix.dashboard.insight

import com.altatix.client.response.dashboard.Insight

/**
 * A written reply: an optional [headline] and its [insights].
 */
data class WrittenInsights(
    val headline: String?,
    val insights: List<Insight>,
)
