package com.altatix.client.response.dashboard

/** An area two authors both changed, with each one's commits there. */
data class SharedArea(
    val id: String,
    val label: String,
    val path: String?,
    val left: Int,
    val right: Int,
    val areaCommits: Int,
)
