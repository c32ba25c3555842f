package com.altatix.client.response.dashboard

/** One area's totals and its commits per bucket. */
data class AreaSeries(
    val id: String,
    val label: String,
    val commits: Int,
    val added: Int,
    val removed: Int,
    val authors: Int,
    val series: List<Int>,
)
