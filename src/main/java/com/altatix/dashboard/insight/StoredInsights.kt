package com.altatix.dashboard.insight

import com.altatix.client.response.dashboard.Insight

/**
 * A stored set of insights: the [hash] it was written against, the
 * [headline] and [insights], and when ([writtenAt]). [model] is the one that
 * wrote it and [prompt] the prompt it was given.
 */
data class StoredInsights(
    val hash: String,
    val headline: String? = null,
    val insights: List<Insight> = emptyList(),
    val model: String? = null,
    val writtenAt: Long = 0L,
    val prompt: String? = null,
)
