package com.altatix.client.response.dashboard

/** Commits whose size falls from [from] to [to] lines (no upper edge when null). */
data class SizeBin(
    val label: String,
    val from: Int,
    val to: Int?,
    val commits: Int,
)
