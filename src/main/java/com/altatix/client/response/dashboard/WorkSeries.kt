package com.altatix.client.response.dashboard

/** Commits of one kind of work per bucket, and their sum. */
data class WorkSeries(
    val id: String,
    val label: String,
    val counts: List<Int>,
    val total: Int,
)
