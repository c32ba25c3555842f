package com.altatix.client.response.dashboard

/** One code file scored by its changes, its dependents and its size. */
data class HotSpot(
    val path: String,
    val score: Long,
    val changes: Int,
    val fanIn: Int,
    val lines: Int,
    val added: Int,
    val removed: Int,
    val authors: Int,
    val lastTouched: Long,
    val module: String,
    val layer: String,
)
