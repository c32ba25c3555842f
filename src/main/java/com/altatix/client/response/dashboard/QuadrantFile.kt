package com.altatix.client.response.dashboard

/** One code file by its changes and its lines. */
data class QuadrantFile(
    val path: String,
    val changes: Int,
    val lines: Int,
    val fanIn: Int,
    val module: String,
)
